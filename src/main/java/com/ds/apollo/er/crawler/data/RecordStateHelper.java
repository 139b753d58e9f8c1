/*
 * Turns the flat state attributes gathered on a Record.Builder into one JSON document and stores
 * it back on the builder under "_state_details". For each value of the "state" attribute it looks
 * up keys of the form state[<name>].<attr>, taking attribute names from the static sets. Each
 * value is converted according to its set: booleans, one integer, date-time strings kept as text,
 * and a string array. Signatures nest one level deeper through createSignatureJsonObject, with
 * keys of the form state[<name>].signature[<sig>].<attr>. The class has only static members and a
 * private constructor.
 */
package com.ds.apollo.er.crawler.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordStateHelper {
    
    /**
     * The sets are unmodifiable HashSets, so the order in which names are visited, and hence the
     * property order in the JSON, is HashSet iteration order rather than the order of the add
     * calls.
     */
    private static final Set<String> STATE_BOOLEAN_ATTRIBUTES = createStateBooleanAttributes();
    private static final Set<String> STATE_SIGNATURE_STRING_ATTRIBUTES = createSignatureStringAttributes();
    private static final Set<String> STATE_SIGNATURE_BOOLEAN_ATTRIBUTES = createSignatureBooleanAttributes();
    private static final Set<String> STATE_DATETIME_ATTRIBUTES= createStateDatetimeAttributes();
    private static final Set<String> STATE_INT_ATTRIBUTES = createStateIntAttributes();
    private static final Set<String> STATE_STRING_ARRAY_ATTRIBUTES= createStateStringArrayAttributes();
    
    /**
     * Only reads attributes already on the builder, then adds one key. Missing or empty values are
     * skipped, so a state with none of its attributes still appears as an empty object. A repeated
     * state name replaces the earlier entry, because JsonObject.add overwrites an existing key.
     */
    public static final void createBusinessObjectStateDetailsValue(Record.Builder recBuilder) {
        List<String> states = recBuilder.getAttributeValues("state");
        JsonObject outerStateDetails = new JsonObject();
        JsonObject stateDetails = null;
        
        for (String state : states) {
            // For state Review, current is read from state[Review].current.
            String stateAttName = "state[" + state + "].";
            stateDetails = new JsonObject();
            for (String stateAttr : STATE_BOOLEAN_ATTRIBUTES) {
                String value = recBuilder.getAttributeValue(stateAttName + stateAttr);
                if (value != null && value.length() > 0) {
                    // parseBoolean yields true only for "true" in any letter case, so other
                    // non-empty text such as "yes" is stored as false.
                    stateDetails.addProperty(stateAttr, Boolean.parseBoolean(value));
                }
            }
            
            for (String stateAttr : STATE_INT_ATTRIBUTES) {
                String value = recBuilder.getAttributeValue(stateAttName + stateAttr);
                if (value != null && value.length() > 0) {
                    try {
                        // A non-integer such as "12.5" throws here, and the property is left out
                        // rather than failing the whole record.
                        stateDetails.addProperty(stateAttr, Integer.parseInt(value));                       
                    } catch (NumberFormatException nfe) {
                        //ignore exception
                    }
                }
            }            
            
            for (String stateAttr : STATE_DATETIME_ATTRIBUTES) {
                String value = recBuilder.getAttributeValue(stateAttName + stateAttr);
                if (value != null && value.length() > 0) {
                    // Date-time values are copied as text, with no parsing or reformatting.
                    stateDetails.addProperty(stateAttr, value);
                }
            }
            
            for (String stateAttr : STATE_STRING_ARRAY_ATTRIBUTES) {
                List<String> values = recBuilder.getAttributeValues(stateAttName + stateAttr);
                if (values != null && values.size() > 0) {
                    JsonArray valueArray = new JsonArray();
                    for (String value : values) {
                        valueArray.add(value);
                    }
                    
                    stateDetails.add(stateAttr, valueArray);
                }
            }
            
            List<String> signatures = recBuilder.getAttributeValues(stateAttName + "signature");
            if (signatures != null && signatures.size() > 0) {
                JsonObject signatureOutterDetails = new JsonObject();
                for (String signature : signatures) {
                    // Empty signature names are skipped, but the "signature" object is still added
                    // when every name was empty, leaving it empty.
                    if (signature.length() > 0) {
                        JsonObject signatureDetails = createSignatureJsonObject(recBuilder, stateAttName, signature);
                        signatureOutterDetails.add(signature, signatureDetails);
                    }
                }
                
                stateDetails.add("signature", signatureOutterDetails);
            }
            
            outerStateDetails.add(state, stateDetails);
        }
        
        // Stored as a compact string, as JsonObject.toString renders it, not as a JSON tree.
        recBuilder.withKeyValue("_state_details", outerStateDetails.toString());
    }
    
    /**
     * Same skip-if-empty rule as for states, with booleans going through parseBoolean and string
     * values copied as they are. For state Review and signature Approve it reads keys such as
     * state[Review].signature[Approve].signed.
     */
    private static final JsonObject createSignatureJsonObject(Record.Builder recBuilder, String stateAttName, String signature) {
        String signatureAttName = stateAttName + "signature[" + signature + "].";
        JsonObject stateSignatureObject = new JsonObject();
        for (String signatureAttr : STATE_SIGNATURE_BOOLEAN_ATTRIBUTES) {
            String value = recBuilder.getAttributeValue(signatureAttName + signatureAttr);
            if (value != null && value.length() > 0) {
                stateSignatureObject.addProperty(signatureAttr, Boolean.parseBoolean(value));
            }
        }
        
        for (String signatureAttr : STATE_SIGNATURE_STRING_ATTRIBUTES) {
            String value = recBuilder.getAttributeValue(signatureAttName + signatureAttr);
            if (value != null && value.length() > 0) {
                stateSignatureObject.addProperty(signatureAttr, value);
            }
        }
        
        return stateSignatureObject;
    }
    
    private static Set<String> createStateBooleanAttributes() {
        Set<String> stateAttrs = new HashSet<>();
        stateAttrs.add("current");
        stateAttrs.add("minorrevisionable");
        stateAttrs.add("majorrevisionable");
        stateAttrs.add("versionable");
        stateAttrs.add("published");
        stateAttrs.add("enabled");
        stateAttrs.add("disabled");
        stateAttrs.add("overridden");
        stateAttrs.add("satisfied");

        return Collections.unmodifiableSet(stateAttrs);
    }
    
    private static Set<String> createStateIntAttributes() {
        Set<String> intAttrs = new HashSet<>();
        intAttrs.add("duration");
        return Collections.unmodifiableSet(intAttrs);
    }
    
    private static Set<String> createStateDatetimeAttributes() {
        Set<String> dateTimeAttrs = new HashSet<>();
        dateTimeAttrs.add("actual");
        dateTimeAttrs.add("scheduled");
        dateTimeAttrs.add("start");
        dateTimeAttrs.add("end");
        return Collections.unmodifiableSet(dateTimeAttrs);
    }    
    
    private static Set<String> createStateStringArrayAttributes() {
        Set<String> stringArrayAttrs = new HashSet<>();
        stringArrayAttrs.add("access");
        return Collections.unmodifiableSet(stringArrayAttrs);
    }    
    
    private static Set<String> createSignatureStringAttributes() {
        Set<String> signatureAttrs = new HashSet<>();
        signatureAttrs.add("comment");
        signatureAttrs.add("signer");
        return Collections.unmodifiableSet(signatureAttrs);
    }
    
    private static Set<String> createSignatureBooleanAttributes() {
        Set<String> signatureAttrs = new HashSet<>();
        signatureAttrs.add("signed");
        signatureAttrs.add("approved");
        signatureAttrs.add("rejected");
        signatureAttrs.add("ignored");
        signatureAttrs.add("hasapprove");
        signatureAttrs.add("hasreject");
        signatureAttrs.add("hasignore");
        signatureAttrs.add("satisfied");
        return Collections.unmodifiableSet(signatureAttrs);

    }
    
    /**
     * Static-only helper; no instances are created.
     */
    private RecordStateHelper() {
        
    }
}
