package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Builds the predicates of the delete by query orders that delete the dependent records (files, interfaces, policy
 * states, ...) of records that are put or deleted: the dependent records whose owner attribute refers to one of the
 * given external ids.
 * <p>
 * Syntax of a predicate:
 * <ul>
 * <li>{@code attribute IN ("id1", "id2")}: the attribute's value is one of the strings;</li>
 * <li>{@code attribute STARTS WITH "id1:" OR attribute STARTS WITH "id2:"}: the attribute's value starts with one of
 * the strings.</li>
 * </ul>
 * A string is written between double quotes, in which {@code \} and {@code "} are escaped by a {@code \}.
 */
public class DependentRecordQueryHelper {

    /**
     * The owner attribute of the dependent records: a reference to the external id of the owner.
     */
    private static final String DEPENDENT_OWNER_ATTRIBUTE = "_owner";

    /**
     * The owner attribute of the paths and links: a reference to the physical id (the external id) of the owning business
     * object or connection.
     */
    private static final String OWNER_ATTRIBUTE = "owner";

    /**
     * Separates the owner's external id from the id of the dependent record in the external id of a dependent record.
     */
    private static final String EXTERNAL_ID_SEPARATOR = ":";

    /**
     * @param policyExternalIds the external ids of policies
     * @return the predicate of the states of the policies
     */
    public static String createDependentPolicyStatesPredicate(List<String> policyExternalIds) {

        return createOwnerInPredicate(DEPENDENT_OWNER_ATTRIBUTE, policyExternalIds);
    }

    /**
     * A user access is owned by a policy state, whose external id is the policy's external id, {@code :} and the id of the
     * state: the predicate selects the user accesses whose owner's external id starts with the policy's.
     *
     * @param policyExternalIds the external ids of policies
     * @return the predicate of the user accesses of the states of the policies
     */
    public static String createDependentPolicyStateUserAccessesPredicate(List<String> policyExternalIds) {

        requireExternalIds(policyExternalIds);

        return policyExternalIds.stream()
                .map(externalId -> DEPENDENT_OWNER_ATTRIBUTE + " STARTS WITH " + quote(externalId + EXTERNAL_ID_SEPARATOR))
                .collect(Collectors.joining(" OR "));
    }

    /**
     * @param adminExternalIds the external ids of admin records
     * @return the predicate of the properties of the admin records
     */
    public static String createDependentPropertiesPredicate(List<String> adminExternalIds) {

        return createOwnerInPredicate(DEPENDENT_OWNER_ATTRIBUTE, adminExternalIds);
    }

    /**
     * @param dimensionExternalIds the external ids of dimensions
     * @return the predicate of the units of the dimensions
     */
    public static String createDependentUnitsPredicate(List<String> dimensionExternalIds) {

        return createOwnerInPredicate(DEPENDENT_OWNER_ATTRIBUTE, dimensionExternalIds);
    }

    /**
     * @param businessObjectExternalIds the external ids of business objects
     * @return the predicate of the files of the business objects
     */
    public static String createDependentFilesPredicate(List<String> businessObjectExternalIds) {

        return createOwnerInPredicate(DEPENDENT_OWNER_ATTRIBUTE, businessObjectExternalIds);
    }

    /**
     * @param ownerExternalIds the external ids of business objects, connections or paths
     * @return the predicate of the interfaces of the records
     */
    public static String createDependentInterfacesPredicate(List<String> ownerExternalIds) {

        return createOwnerInPredicate(DEPENDENT_OWNER_ATTRIBUTE, ownerExternalIds);
    }

    /**
     * @param ownerExternalIds the external ids of business objects or connections
     * @return the predicate of the paths owned by the records
     */
    public static String createDependentPathsPredicate(List<String> ownerExternalIds) {

        return createOwnerInPredicate(OWNER_ATTRIBUTE, ownerExternalIds);
    }

    /**
     * @param ownerExternalIds the external ids of business objects or connections
     * @return the predicate of the links owned by the records
     */
    public static String createDependentLinksPredicate(List<String> ownerExternalIds) {

        return createOwnerInPredicate(OWNER_ATTRIBUTE, ownerExternalIds);
    }

    /**
     * @param branchExternalIds the external ids of branches
     * @return the predicate of the iterations of the branches
     */
    public static String createDependentBranchIterationsPredicate(List<String> branchExternalIds) {

        return createOwnerInPredicate(DEPENDENT_OWNER_ATTRIBUTE, branchExternalIds);
    }

    private static String createOwnerInPredicate(String ownerAttribute, List<String> ownerExternalIds) {

        requireExternalIds(ownerExternalIds);

        return ownerExternalIds.stream()
                .map(DependentRecordQueryHelper::quote)
                .collect(Collectors.joining(", ", ownerAttribute + " IN (", ")"));
    }

    /**
     * @throws NullPointerException if the list or one of its ids is {@code null}
     * @throws IllegalArgumentException if the list or one of its ids is empty
     */
    private static void requireExternalIds(List<String> externalIds) {

        Objects.requireNonNull(externalIds, "externalIds");
        if (externalIds.isEmpty()) {
            throw new IllegalArgumentException("'externalIds' can't be empty");
        }
        for (String externalId : externalIds) {
            Strings.requireNotNullOrEmpty(externalId, "externalId");
        }
    }

    private static String quote(String value) {

        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * Utility class.
     */
    private DependentRecordQueryHelper() {
    }
}
