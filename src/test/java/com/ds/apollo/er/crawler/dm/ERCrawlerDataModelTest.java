package com.ds.apollo.er.crawler.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

class ERCrawlerDataModelTest
{
    /**
     * The map attributes of the data model read their values from the select keys that their pattern matches, the key
     * of the map being the pattern's mapKey group.
     */
    @Test
    void matchingPatternsMatchTheKeysOfTheirSelectableAndCaptureTheMapKey()
    {
        // Counting the checked attributes keeps the test from passing when no attribute is
        // checked.
        int checked = 0;
        for (ERCrawlerDataModelClass dmClass : ERCrawlerDataModel.listClasses())
        {
            for (ERCrawlerDataModelAttribute attribute : ERCrawlerDataModel.listAttributesForClass(dmClass))
            {
                // Only map attributes are checked: those with a matching pattern and a []
                // placeholder in their selectable.
                if (attribute.getValueMatchingPattern() == null || !attribute.getValueSelectable().contains("[]"))
                {
                    continue;
                }
                // For example attribute[].id becomes attribute[Key 1.x].id. The space and the dot
                // check that the mapKey group does not stop at them.
                final String key = attribute.getValueSelectable().replace("[]", "[Key 1.x]");
                final Matcher matcher = attribute.getValueMatchingPattern().matcher(key);
                assertTrue(matcher.matches(), dmClass.getName() + "." + attribute.getName() + ": " + key);
                assertEquals("Key 1.x", matcher.group("mapKey"), key);
                checked++;
            }
        }
        assertTrue(checked > 40, "map attributes checked: " + checked);
    }
}
