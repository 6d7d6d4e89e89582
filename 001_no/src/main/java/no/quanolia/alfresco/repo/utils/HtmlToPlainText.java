package no.quanolia.alfresco.repo.utils;

import java.io.IOException;
import java.io.StringReader;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns an HTML fragment into plain text. Paragraphs and headings become their text framed by
 * newlines, so "&lt;p&gt;x&lt;/p&gt;" yields "\nx\n"; a line break, a table row and a list item
 * start a new line. Other elements add nothing but their text. Entities are decoded and runs of
 * white space collapse to one space.
 */
public class HtmlToPlainText {

    /**
     * Returns the plain text of the given HTML, or null for null.
     */
    public String getPlainTextFromHtml(String html) {
        if (html == null) {
            return null;
        }
        FormattingHandler handler = new FormattingHandler();
        // A new parser per call, so no parse state is shared between calls. TagSoup accepts
        // ill-formed HTML, such as unclosed tags.
        Parser parser = new Parser();
        parser.setContentHandler(handler);
        try {
            parser.parse(new InputSource(new StringReader(html)));
        } catch (IOException e) {
            // Both failures are rethrown unchecked, so callers need not declare them.
            throw new IllegalStateException("Could not read the HTML", e);
        } catch (SAXException e) {
            throw new IllegalStateException("Could not parse the HTML", e);
        }
        return handler.toString();
    }

    private static boolean isBlock(String name) {
        // Matches "p" and "h" followed by one digit, e.g. "h2". "hr" does not match because 'r' is
        // not a digit.
        return "p".equals(name) || (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1)));
    }

    private static class FormattingHandler extends DefaultHandler {

        private final StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            if (isBlock(localName) || "tr".equals(localName)) {
                text.append('\n');
            } else if ("li".equals(localName)) {
                // <li>a</li> gives "\n * a". tr and li add a newline only when they start.
                text.append("\n * ");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // br adds its newline when it ends; nothing is added when it starts.
            if (isBlock(localName) || "br".equals(localName)) {
                text.append('\n');
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            for (int i = start; i < start + length; i++) {
                char c = ch[i];
                // A non-breaking space is not white space to Character.isWhitespace, so it is kept
                // as is.
                if (Character.isWhitespace(c)) {
                    // Only a preceding space is checked. "a \n b" gives "a b", but white space
                    // after a newline still adds one space.
                    if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                        continue;
                    }
                    c = ' ';
                }
                text.append(c);
            }
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

}
