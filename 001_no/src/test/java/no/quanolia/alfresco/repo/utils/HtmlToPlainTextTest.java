/*
 * Checks how HtmlToPlainText flattens HTML into plain text: paragraph tags become line breaks,
 * inline tags such as strong disappear, and named entities become their characters.
 */
package no.quanolia.alfresco.repo.utils;

import org.junit.Assert;
import org.junit.Test;

public class HtmlToPlainTextTest {

	@Test
	public void testGetPlainTextFromHtml(){
		HtmlToPlainText htmlToPlainText = new HtmlToPlainText();
		String htmlString = "<p>this is an html enclosed string.</p>";
		
		String plainTextString = htmlToPlainText.getPlainTextFromHtml(htmlString);
		// A single paragraph gains a newline before and after its text.
		Assert.assertEquals("\nthis is an html enclosed string.\n", plainTextString);
		
		htmlString = "<p><strong>Beskrivning</strong></p><div class=\"wiki\"><p>Innhold fra feltet \"Requirement spesification\" kommer ikke inn i .pdf´en</p></div>";
		
		plainTextString = htmlToPlainText.getPlainTextFromHtml(htmlString);
		// The closing paragraph and the next opening paragraph inside the div each add a newline,
		// which leaves one blank line between the two texts.
		Assert.assertEquals("\nBeskrivning\n\nInnhold fra feltet \"Requirement spesification\" kommer ikke inn i .pdf´en\n", plainTextString);
		
		// Entities decode to letters, for example &oslash; becomes ø and &aring; becomes å.
		Assert.assertEquals("\nKjøp teip\n", htmlToPlainText.getPlainTextFromHtml("<p>Kj&oslash;p teip</p>"));
		Assert.assertEquals("\nMå trekkes sikringsteip rundt.\n", htmlToPlainText.getPlainTextFromHtml("<p>M&aring; trekkes sikringsteip rundt.</p>"));
	}
	
}
