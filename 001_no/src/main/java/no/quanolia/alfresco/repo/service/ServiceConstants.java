/*
 * Holds shared date formats, file-name and list-separator strings, and the PDF mimetype used
 * across the services.
 */
package no.quanolia.alfresco.repo.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class ServiceConstants {

	/**
	 * SimpleDateFormat instances are not synchronized, so callers that share these across threads
	 * must not use them concurrently.
	 */
	public static final DateFormat DATETIME_ISO8601_LONG_TIMEZONE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	public static final DateFormat DATE_ISO8601_NO_HYPHENS_FORMAT = new SimpleDateFormat("yyyyMMdd");
	public static final DateFormat DATE_LOCALE_SHORT_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	public static final String FILE_NAME_EXT_SEPARATOR = ".";
	public static final String FILE_NAME_GENERIC_FORMAT = "%s.%s";
	public static final String LIST_ITEM_SEPARATOR = ",";
	/**
	 * This splits on a comma with any surrounding whitespace, so "a , b" splits into "a" and "b".
	 */
	public static final String LIST_ITEM_SEPARATOR_PATTERN = "\\s*"+LIST_ITEM_SEPARATOR+"\\s*";
	public static final String PDF_MIMETYPE = "application/pdf";

}
