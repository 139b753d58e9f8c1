/*
 * Classifies each kind of record the crawler handles. For every kind it answers the questions
 * other code asks: its five constructor values (four flags and a data-model package), its query
 * command word, its data-model class, its statistics selectables, and whether it is cached,
 * enabled or supports scoped queries. Most answers come from switch statements over the constants,
 * and several end in a default that throws UnsupportedOperationException, so a new constant needs
 * checking against every switch. The five kinds built with hasTypes true are the ones
 * toRecordTypeKind accepts. RecordTypeKind.toRecordKind then leads on to the *_TYPE constants, so
 * the round trip from BUSINESS_OBJECT ends at BUSINESS_OBJECT_TYPE rather than where it began.
 * fromPackageAndType goes the other way, turning a package string and type name into a kind.
 */
package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.CrawlerVariable.BooleanVariable;
import com.ds.apollo.er.crawler.dm.AccessListClass;
import com.ds.apollo.er.crawler.dm.AssociationClass;
import com.ds.apollo.er.crawler.dm.AttributeClass;
import com.ds.apollo.er.crawler.dm.BranchClass;
import com.ds.apollo.er.crawler.dm.BranchIterationClass;
import com.ds.apollo.er.crawler.dm.BusinessObjectClass;
import com.ds.apollo.er.crawler.dm.BusinessObjectContentClass;
import com.ds.apollo.er.crawler.dm.BusinessObjectTypeClass;
import com.ds.apollo.er.crawler.dm.ConnectionClass;
import com.ds.apollo.er.crawler.dm.ConnectionContentClass;
import com.ds.apollo.er.crawler.dm.ConnectionTypeClass;
import com.ds.apollo.er.crawler.dm.DimensionClass;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel.Package;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelClass;
import com.ds.apollo.er.crawler.dm.FileClass;
import com.ds.apollo.er.crawler.dm.FormatClass;
import com.ds.apollo.er.crawler.dm.GroupClass;
import com.ds.apollo.er.crawler.dm.InterfaceClass;
import com.ds.apollo.er.crawler.dm.InterfaceTypeClass;
import com.ds.apollo.er.crawler.dm.LinkClass;
import com.ds.apollo.er.crawler.dm.LinkTypeClass;
import com.ds.apollo.er.crawler.dm.ModuleClass;
import com.ds.apollo.er.crawler.dm.PackageClass;
import com.ds.apollo.er.crawler.dm.PathClass;
import com.ds.apollo.er.crawler.dm.PathContentClass;
import com.ds.apollo.er.crawler.dm.PathTypeClass;
import com.ds.apollo.er.crawler.dm.PersonClass;
import com.ds.apollo.er.crawler.dm.PolicyClass;
import com.ds.apollo.er.crawler.dm.PolicyStateClass;
import com.ds.apollo.er.crawler.dm.PolicyStateUserAccessClass;
import com.ds.apollo.er.crawler.dm.PropertyClass;
import com.ds.apollo.er.crawler.dm.RoleClass;
import com.ds.apollo.er.crawler.dm.SearchIndexConfigClass;
import com.ds.apollo.er.crawler.dm.UnitClass;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public enum RecordKind {
    /**
     * Arguments run hasTypes, isAdmin, isDependent, isQueryable, package. Only the first five
     * constants pass hasTypes true and a package of their own; every later constant uses
     * Package.ER.
     */
    BUSINESS_OBJECT(true, false, false, true, Package.ER_BUSINESS_OBJECTS),
    CONNECTION(true, false, false, true, Package.ER_CONNECTIONS),
    PATH(true, false, false, true, Package.ER_PATHS),
    INTERFACE(true, false, true, false, Package.ER_INTERFACES),
    LINK(true, false, false, false, Package.ER_LINKS),
    /**
     * From here on isAdmin is true except for SEARCHINDEX_CONFIG, BRANCH_ITERATION and the three
     * *_CONTENT kinds.
     */
    ACCESS_LIST(false, true, false, true, Package.ER),
    PERSON(false, true, false, true, Package.ER),
    ROLE(false, true, false, true, Package.ER),
    GROUP(false, true, false, true, Package.ER),
    ASSOCIATION(false, true, false, true, Package.ER),
    POLICY(false, true, false, true, Package.ER),
    /**
     * The dependent kinds are INTERFACE, POLICY_STATE, POLICY_STATE_USER_ACCESS, UNIT, PROPERTY,
     * FILE and BRANCH_ITERATION, and each is built with isQueryable false; LINK is the only
     * non-dependent kind that is also not queryable.
     */
    POLICY_STATE(false, true, true, false, Package.ER),
    POLICY_STATE_USER_ACCESS(false, true, true, false, Package.ER),
    BUSINESS_OBJECT_TYPE(false, true, false, true, Package.ER),
    CONNECTION_TYPE(false, true, false, true, Package.ER),
    INTERFACE_TYPE(false, true, false, true, Package.ER),
    PATH_TYPE(false, true, false, true, Package.ER),
    LINK_TYPE(false, true, false, true, Package.ER),
    ATTRIBUTE(false, true, false, true, Package.ER),
    FORMAT(false, true, false, true, Package.ER),
    DIMENSION(false, true, false, true, Package.ER),
    UNIT(false, true, true, false, Package.ER),
    PROPERTY(false, true, true, false, Package.ER),
    PACKAGE(false, true, false, true, Package.ER),
    FILE(false, true, true, false, Package.ER),
    SEARCHINDEX_CONFIG(false, false, false, true, Package.ER),
    MODULE(false, true, false, true, Package.ER),
    BRANCH(false, true, false, true, Package.ER),
    BRANCH_ITERATION(false, false, true, false, Package.ER),
    BUSINESS_OBJECT_CONTENT(false, false, false, true, Package.ER),
    CONNECTION_CONTENT(false, false, false, true, Package.ER),
    PATH_CONTENT(false, false, false, true, Package.ER);

    /**
     * True for the five instance kinds, exactly the set toRecordTypeKind accepts.
     */
    private final boolean hasTypes;
    /**
     * Combined with isDependent in the default branch of hasDependents.
     */
    private final boolean isAdmin;
    private final boolean isDependent;
    /**
     * Gates asMQLCmd and is the fallback answer of hasStatistics.
     */
    private final boolean isQueryable;
    /**
     * Never null, because the constructor rejects null; getRecordDataModelPackage returns it as
     * is.
     */
    private final Package dmPackage;

    RecordKind(boolean hasTypes, boolean isAdmin, boolean isDependent, boolean isQueryable, Package dmPackage) {
        this.hasTypes = hasTypes;
        this.isAdmin = isAdmin;
        this.isDependent = isDependent;
        this.isQueryable = isQueryable;
        // A null package throws here while the enum class is initialised, so no constant can hold
        // null and getRecordDataModelPackagePrefix never meets a null package.
        this.dmPackage = Objects.requireNonNull(dmPackage, "dmPackage");
    }

    /**
     * Only ACCESS_LIST is excluded; every other constant reports true, including kinds that
     * isEnabled turns off.
     */
    public boolean isCacheable() {
        return this != ACCESS_LIST;
    }

    /**
     * Checks isQueryable first, so a non-queryable kind throws with the "not queryable" message
     * before the switch runs. Queryable kinds with no case below, such as SEARCHINDEX_CONFIG and
     * the three *_CONTENT kinds, reach the default and throw with just the constant name. Type
     * kinds map to their own words, for example CONNECTION_TYPE to "relationship" and
     * INTERFACE_TYPE to "interface".
     */
    public final String asMQLCmd() {
        if (!this.isQueryable)
            throw new UnsupportedOperationException(toString() + ": not queryable");

        switch (this) {
            case BUSINESS_OBJECT:
                return "businessobject";
            case CONNECTION:
                return "connection";
            case PATH:
                return "path";
            case LINK:
                return "link";
            case ACCESS_LIST:
                return "accesslist";
            case PERSON:
                return "person";
            case POLICY:
                return "policy";
            case ROLE:
                return "role";
            case ASSOCIATION:
                return "association";
            case GROUP:
                return "group";
            case BUSINESS_OBJECT_TYPE:
                return "type";
            case CONNECTION_TYPE:
                return "relationship";
            case PATH_TYPE:
                return "pathtype";
            case LINK_TYPE:
                return "linktype";
            case INTERFACE_TYPE:
                return "interface";
            case ATTRIBUTE:
                return "attribute";
            case DIMENSION:
                return "dimension";
            case FORMAT:
                return "format";
            case PACKAGE:
                return "package";
            case MODULE:
                return "module";
            case BRANCH:
                return "branch";
            default:
                throw new UnsupportedOperationException(toString());
        }
    }

    /**
     * True for exactly ATTRIBUTE and PATH_TYPE; it is not derived from any constructor flag.
     */
    public final boolean hasOwner() {
        return this == ATTRIBUTE || this == PATH_TYPE;
    }

    /**
     * Accepts exactly the five kinds built with hasTypes true and throws for all others;
     * BUSINESS_OBJECT_TYPE itself, for instance, throws here.
     */
    public final RecordTypeKind toRecordTypeKind() {
        switch (this) {
            case BUSINESS_OBJECT:
                return RecordTypeKind.BUSINESS_OBJECT;
            case CONNECTION:
                return RecordTypeKind.CONNECTION;
            case PATH:
                return RecordTypeKind.PATH;
            case LINK:
                return RecordTypeKind.LINK;
            case INTERFACE:
                return RecordTypeKind.INTERFACE;
            default:
                throw new UnsupportedOperationException(toString());
        }
    }

    /**
     * Has a case for each of the 32 constants, so the default is reached only by a constant added
     * without a matching case. Each branch returns that class's getInstance result.
     */
    public final ERCrawlerDataModelClass getERDataModelClass() {
        switch (this) {
            case BUSINESS_OBJECT:
                return BusinessObjectClass.getInstance();
            case CONNECTION:
                return ConnectionClass.getInstance();
            case PATH:
                return PathClass.getInstance();
            case LINK:
                return LinkClass.getInstance();
            case ACCESS_LIST:
                return AccessListClass.getInstance();
            case PERSON:
                return PersonClass.getInstance();
            case POLICY:
                return PolicyClass.getInstance();
            case ROLE:
                return RoleClass.getInstance();
            case ASSOCIATION:
                return AssociationClass.getInstance();
            case GROUP:
                return GroupClass.getInstance();
            case BUSINESS_OBJECT_TYPE:
                return BusinessObjectTypeClass.getInstance();
            case CONNECTION_TYPE:
                return ConnectionTypeClass.getInstance();
            case PATH_TYPE:
                return PathTypeClass.getInstance();
            case LINK_TYPE:
                return LinkTypeClass.getInstance();
            case INTERFACE_TYPE:
                return InterfaceTypeClass.getInstance();
            case ATTRIBUTE:
                return AttributeClass.getInstance();
            case DIMENSION:
                return DimensionClass.getInstance();
            case FORMAT:
                return FormatClass.getInstance();
            case PACKAGE:
                return PackageClass.getInstance();
            case MODULE:
                return ModuleClass.getInstance();
            case BRANCH:
                return BranchClass.getInstance();
            case INTERFACE:
                return InterfaceClass.getInstance();
            case POLICY_STATE:
                return PolicyStateClass.getInstance();
            case POLICY_STATE_USER_ACCESS:
                return PolicyStateUserAccessClass.getInstance();
            case PROPERTY:
                return PropertyClass.getInstance();
            case UNIT:
                return UnitClass.getInstance();
            case FILE:
                return FileClass.getInstance();
            case SEARCHINDEX_CONFIG:
                return SearchIndexConfigClass.getInstance();
            case BRANCH_ITERATION:
                return BranchIterationClass.getInstance();
            case BUSINESS_OBJECT_CONTENT:
                return BusinessObjectContentClass.getInstance();
            case CONNECTION_CONTENT:
                return ConnectionContentClass.getInstance();
            case PATH_CONTENT:
                return PathContentClass.getInstance();
            default:
                throw new UnsupportedOperationException(toString());
        }
    }
    
    /**
     * Throws whatever getERDataModelClass throws for a kind it cannot map.
     */
    public final String getERDataModelClassName() {
        return getERDataModelClass().getName();
    }
    
    public final Package getRecordDataModelPackage() {
        return dmPackage;
    }
    
    /**
     * Prefix of the kind's own package; fromPackageAndType tests incoming package strings against
     * these same prefixes.
     */
    public final String getRecordDataModelPackagePrefix() {
        return getRecordDataModelPackage().getPrefix();
    }
    
    /**
     * The five listed kinds return true outright; any other kind is true only when it is admin and
     * not dependent. Tracing the flags: PERSON (admin, not dependent) gives true, UNIT (admin,
     * dependent) gives false, and LINK, INTERFACE and SEARCHINDEX_CONFIG (not admin) give false.
     */
    public boolean hasDependents() {
        switch (this) {
            case BUSINESS_OBJECT:
            case CONNECTION:
            case PATH:
            case POLICY:
            case DIMENSION:
                return true;
            default:
                return (isAdmin && !isDependent);
        }
    }

    public boolean hasTypes() {
        return hasTypes;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isDependent() {
        return isDependent;
    }

    public boolean isQueryable() {
        return isQueryable;
    }

    /**
     * True for exactly the five *_TYPE kinds, the same set for which getDataModelClassPackage
     * returns a value, so callers can test here before unwrapping that Optional.
     */
    public boolean hasDataModelClassPackage() {
        switch (this) {
            case BUSINESS_OBJECT_TYPE:
            case CONNECTION_TYPE:
            case PATH_TYPE:
            case LINK_TYPE:
            case INTERFACE_TYPE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a new fixed-size list on each call, so callers cannot add to it. CONNECTION is the
     * only kind with two selectables. Kinds without a case, such as INTERFACE, SEARCHINDEX_CONFIG,
     * PATH_CONTENT and the two policy-state kinds, throw with name().
     */
    public final List<String> getStatisticSelectables() {
        switch (this) {
            case BUSINESS_OBJECT:
                return Arrays.asList(new String[] {"statistics.businessobject_count"});
            case CONNECTION:
                return Arrays.asList(new String[] {"statistics.relationship_count", "statistics.dynamic_relationship_count"});
            case PATH:
                return Arrays.asList(new String[] {"statistics.path_count"});
            case LINK:
                return Arrays.asList(new String[] {"statistics.link_count"});
            case ACCESS_LIST:
                return Arrays.asList(new String[] {"statistics.ov_count"});
            case PERSON:
                return Arrays.asList(new String[] {"statistics.person_count"});
            case POLICY:
                return Arrays.asList(new String[] {"statistics.policy_count"});
            case ROLE:
                return Arrays.asList(new String[] {"statistics.role_count"});
            case ASSOCIATION:
                return Arrays.asList(new String[] {"statistics.association_count"});
            case GROUP:
                return Arrays.asList(new String[] {"statistics.group_count"});
            case BUSINESS_OBJECT_TYPE:
                return Arrays.asList(new String[] {"statistics.type_count"});
            case CONNECTION_TYPE:
                return Arrays.asList(new String[] {"statistics.reltype_count"});
            case PATH_TYPE:
                return Arrays.asList(new String[] {"statistics.pathtype_count"});
            case LINK_TYPE:
                return Arrays.asList(new String[] {"statistics.linktype_count"});
            case INTERFACE_TYPE:
                return Arrays.asList(new String[] {"statistics.interface_count"});
            case ATTRIBUTE:
                return Arrays.asList(new String[] {"statistics.attribute_count"});
            case DIMENSION:
                return Arrays.asList(new String[] {"statistics.dimension_count"});
            case FORMAT:
                return Arrays.asList(new String[] {"statistics.format_count"});
            case PACKAGE:
                return Arrays.asList(new String[] {"statistics.package_count"});
            case MODULE:
                return Arrays.asList(new String[] {"statistics.module_count"});
            case BRANCH:
                return Arrays.asList(new String[] {"statistics.branch_count"});
            case BUSINESS_OBJECT_CONTENT:
                return Arrays.asList(new String[] {"statistics.bocontent_count"});
            case CONNECTION_CONTENT:
                return Arrays.asList(new String[] {"statistics.rocontent_count"});
            default:
                throw new UnsupportedOperationException(name());
        }
    }

    /**
     * False only for BUSINESS_OBJECT, CONNECTION, PATH and LINK; every other constant returns
     * true, including kinds for which hasStatistics is false.
     */
    public final boolean isSingleVaultStatistics() {
        switch (this) {
            case BUSINESS_OBJECT:
            case CONNECTION:
            case PATH:
            case LINK:
                return false;
            default:
                return true;
        }
    }

    /**
     * LINK reports statistics although it is built non-queryable, and SEARCHINDEX_CONFIG reports
     * none although it is queryable; every other kind follows isQueryable, so UNIT gives false and
     * PERSON gives true.
     */
    public final boolean hasStatistics() {
        switch (this) {
            case LINK:
                return true;
            case SEARCHINDEX_CONFIG:
                return false;
            default:
                return isQueryable;
        }
    }
    
    /**
     * Unlike getRecordDataModelPackage, which returns a kind's own package, this gives a type kind
     * the id (not the prefix) of the package holding the instances it types. For example,
     * BUSINESS_OBJECT_TYPE yields the ER_BUSINESS_OBJECTS id while its own package is ER. Every
     * non-type kind gets Optional.empty().
     */
    public final Optional<String> getDataModelClassPackage() {
        final String pkgName;

        switch (this) {
            case BUSINESS_OBJECT_TYPE:
                pkgName = Package.ER_BUSINESS_OBJECTS.getId();
                break;
            case CONNECTION_TYPE:
                pkgName = Package.ER_CONNECTIONS.getId();
                break;
            case PATH_TYPE:
                pkgName = Package.ER_PATHS.getId();
                break;
            case LINK_TYPE:
                pkgName = Package.ER_LINKS.getId();
                break;
            case INTERFACE_TYPE:
                pkgName = Package.ER_INTERFACES.getId();
                break;
            default:
                pkgName = null;
        }

        return Optional.ofNullable(pkgName);
    }
    
    /**
     * Enum static fields are initialised after the constants, so this set is built once MODULE and
     * BRANCH exist; those two are its only members.
     */
    private final static EnumSet<RecordKind> NO_SCOPED_QUERY_SUPPORT_KINDS = EnumSet.of(MODULE, BRANCH);
    public boolean supportScopedQuery() {
        return !NO_SCOPED_QUERY_SUPPORT_KINDS.contains(this);
    }
    
    /**
     * Calls getValue on the variable at each invocation instead of keeping a stored result. LINK
     * and LINK_TYPE follow ENABLE_CSL. MODULE, BRANCH, BRANCH_ITERATION and the business-object
     * and connection content kinds follow ENABLE_MIB. PATH_CONTENT is always off, and every other
     * kind is always on.
     */
    public boolean isEnabled() {
        switch (this) {
            case LINK:
            case LINK_TYPE:
                return BooleanVariable.ENABLE_CSL.getValue();
            case MODULE:
            case BRANCH:
            case BRANCH_ITERATION:
            case BUSINESS_OBJECT_CONTENT:
            case CONNECTION_CONTENT:
                return BooleanVariable.ENABLE_MIB.getValue();
            case PATH_CONTENT:
            	return false;
            default:
                return true;
        }
    }
    
    /**
     * A package equal to the ER prefix is resolved through the data-model class for the type name.
     * Any other package is matched by prefix in the order shown and the first match wins; the type
     * then appears only in the exception message. A pkg starting with the ER_CONNECTIONS prefix
     * gives CONNECTION whatever type is passed, and a null pkg throws NullPointerException at the
     * first test.
     */
    public final static RecordKind fromPackageAndType(String pkg, String type) {
        // Exact match, not startsWith, so a longer string that merely begins with the ER prefix
        // falls through to the prefix tests below and, if none match, to the exception.
        if (pkg.equals(Package.ER.getPrefix()))
            return ERCrawlerDataModel.getClass(pkg, type).getRecordKind();
        else if (pkg.startsWith(Package.ER_CONNECTIONS.getPrefix()))
            return RecordKind.CONNECTION;
        else if (pkg.startsWith(Package.ER_BUSINESS_OBJECTS.getPrefix()))
            return RecordKind.BUSINESS_OBJECT;
        else if (pkg.startsWith(Package.ER_INTERFACES.getPrefix()))
            return RecordKind.INTERFACE;
        else if (pkg.startsWith(Package.ER_PATHS.getPrefix()))
            return RecordKind.PATH;
        else if (pkg.startsWith(Package.ER_LINKS.getPrefix()))
            return RecordKind.LINK;
        else
            throw new UnsupportedOperationException(pkg + "#" + type);
        
    }
}
