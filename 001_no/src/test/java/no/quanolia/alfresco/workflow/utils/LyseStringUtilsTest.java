/*
 * Unit tests for the LyseStringUtils helpers: they pin down when HTML holding no text counts as
 * empty, how tags and entities are stripped, how whitespace is collapsed, and how a site short
 * name is taken from a group name.
 */
package no.quanolia.alfresco.workflow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LyseStringUtilsTest
{

    @Test
    public void isEmptyHtml() throws Exception
    {
        assertTrue(LyseStringUtils.isEmptyHtml("<p>  </p>"));
        // A list with no items still counts as empty HTML.
        assertTrue(LyseStringUtils.isEmptyHtml("<p><ul></ul>  </p>"));
        assertFalse(LyseStringUtils.isEmptyHtml("<p><ul><li>Test</li></ul>  </p>"));
    }

    @Test
    public void stripHtml() throws Exception
    {
        assertEquals("test", LyseStringUtils.stripHtml("<p>test</p>"));
        // The &nbsp; entity and outer spaces are expected to go along with the tags.
        assertEquals("test", LyseStringUtils.stripHtml("   <p>test    &nbsp;</p>   "));
    }

    @Test
    public void normalizeSpace() throws Exception
    {
        // Leading runs of spaces are dropped and inner runs shrink to single spaces.
        assertEquals("testing 1 2 3", LyseStringUtils.normalizeSpace("            testing     1          2      3"));
        // Stripping markup and then normalizing is expected to leave single-spaced words.
        assertEquals("test test", LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml("   <p>test    &nbsp;</p>  test ")));
    }
    
    @Test
    public void siteShortNameFromGroupName() throws Exception
    {
        // The short name is the text between GROUP_site_ and the next underscore.
        assertEquals("lb-engineering", LyseStringUtils.extractSiteShortNameFromGroupName("GROUP_site_lb-engineering_SiteCompanyHSE"));
        assertEquals("lb2-interface", LyseStringUtils.extractSiteShortNameFromGroupName("GROUP_site_lb2-interface_SiteContributor"));
        // A misspelled prefix gives null rather than a partial match.
        assertEquals(null, LyseStringUtils.extractSiteShortNameFromGroupName("GROU_site_lb2-interface_SiteContributor"));
    }
}
