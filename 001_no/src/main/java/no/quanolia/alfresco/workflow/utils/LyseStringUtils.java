package no.quanolia.alfresco.workflow.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.ToTextContentHandler;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.xml.sax.SAXException;

/**
 * Utility class for string operations.
 * 
 * @see {@link #stripHtml(String)}
 * @see {@link #normalizeSpace(String)}
 * @see {@link #isEmptyHtml(String)}
 * @see {@link #insertWhitespaceAfterComma(String)}
 */
public class LyseStringUtils {

	/** The Constant logger. */
	private static final Logger logger = Logger.getLogger(LyseStringUtils.class);
	
	/**
	 * Insert a whitespace char after every comma.
	 * 
	 * Afterwards every run of whitespace characters is collapsed into a single space,
	 * so commas already followed by whitespace end up with exactly one space.
	 * 
	 * @param string String to operate on 
	 * @return the string, or null if the input is null
	 */
	public static String insertWhitespaceAfterComma(String string){
		String result = null;
		if(string != null){
			// The comma itself is kept through the $0 back-reference; the second pass collapses
			// tabs and newlines as well, so "a,\tb" becomes "a, b".
			result = string
					.replaceAll("[,]","$0 " )
					.replaceAll("\\s+", " ")
					;
		}
		return result;
	}
	
	/**
	 * Checks if is empty html.
	 * 
	 * Example when a nethedit has got text '<table><tr><td></td></tr></table>' the property does not appear null, but if doesn't contain
	 * any text charachters the String is empty.
	 *
	 * @param html the html
	 * @return true, if is empty html
	 * @throws TikaException the tika exception
	 * @throws SAXException the sAX exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean isEmptyHtml(String html) throws TikaException, SAXException, IOException{
		// Null input gives a null from stripHtml, which isBlank treats as blank, so null counts as
		// empty HTML.
		return StringUtils.isBlank(stripHtml(html));
	}
	
	/**
	 * Remove prefix and suffix from group name.
	 * 
	 * @param groupName the group name
	 * @return the string
	 */
	public static String extractSiteShortNameFromGroupName(String groupName){
		// Names without the marker return null; a name containing it but lacking the site prefix
		// keeps its full text up to the last underscore.
		if(!StringUtils.contains(groupName, "GROUP_")){
			return null;
		}
		
		String siteShortName = StringUtils.removeStart(groupName, "GROUP_site_");
		// Only the last underscore-delimited part is cut, so "GROUP_site_my_site_SiteConsumer"
		// gives "my_site"; a name with no underscore left is returned whole.
		siteShortName = StringUtils.substringBeforeLast(siteShortName, "_");
		
		return siteShortName;
	}

	/**
	 * Extract the last string from a list string separated by underscore.
	 * 
	 * i.e. "Test Comp site_entire_SiteConsumer"
	 *
	 * @param groupName the group name
	 * @return the lyse group type
	 */
	public static String extractLyseGroupType(String groupName){
		// Yields an empty string when there is no underscore or the name ends with one, and null
		// for null input.
		return StringUtils.substringAfterLast(groupName, "_");
	}
	
	/**
	 * Convert input Html to text using Apache Tika library.
	 *
	 * @param html the html
	 * @return the string
	 * @throws TikaException the tika exception
	 * @throws SAXException the sAX exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static String stripHtml(String html) throws TikaException, SAXException, IOException {
	    if (html == null) {
	        return null;
	    }
	    
	    ToTextContentHandler handler = new ToTextContentHandler();
        HtmlParser parser = new HtmlParser();
        // The string is turned into bytes before Tika reads it, so the charset chosen by IOUtils
        // and by the parser must agree for non-ASCII text.
        parser.parse(IOUtils.toInputStream(html), handler, new Metadata(), new ParseContext());
        
        // These three no-break space characters survive trim, which only removes control
        // characters and the ASCII space.
        return handler.toString()
        		.replaceAll("[\\u2007\\u202F\\u00A0]", " ") // replace non-breaking spaces with a regular space
        		.trim();
	}

	/**
	 * Each match is one space or whitespace-like character plus any whitespace after it, so a run
	 * becomes one space; the no-break space is listed because the plain \s class does not match
	 * it.
	 */
	private static final Pattern WHITESPACE_PATTERN = Pattern
	.compile("(?: |\\u00A0|\\s|[\\s&&[^ ]])\\s*");

	/**
	 * Replaces whitespace and whitespace-alike characters from a string with a singular ascii whitespace character.
	 * <p>
	 * Whitespace can be many things, not just "regular" whitespace ascii 32 (space) or 9 (tab) for example.
	 * This method aims to get rid of these.</p>
	 *
	 * @param str the string
	 * @return null if string is null
	 */
	public static String normalizeSpace(String str) {
		if (str == null)
			return null;
		// Trimming first means no space is left at either end; inner no-break spaces are still
		// replaced.
		return WHITESPACE_PATTERN.matcher(StringUtils.trim(str)).replaceAll(" ");
	}
	

	/**
	 * Extract json groups.
	 *
	 * @param jsonGroups the json groups
	 * @return the list
	 */
	public static List<String> extractJsonGroups(String jsonGroups){
		List<String> result = new ArrayList<>();
		if(!StringUtils.isEmpty(jsonGroups)){
		    JSONParser parser = new JSONParser();

		    try {

		    	// Any top-level value other than an array, or an element that is not an object or
		    	// lacks a string itemName, throws and is caught below.
		    	JSONArray jsonArray = (JSONArray) parser.parse(jsonGroups);
		    	
		    	for (Object jsonObject : jsonArray) {
		            JSONObject obj = (JSONObject) jsonObject;
		            String group = (String) obj.get("itemName");
		            if(!StringUtils.isEmpty(group)){
		            	result.add(group);	
		            }
		        } 

		    } catch (Exception e) {
		       // A parse or cast failure is only logged; groups gathered before the failing
		       // element stay in the returned list.
		       logger.error("Parsing error", e);
		    }
		}

		return result;
	}
	
}
