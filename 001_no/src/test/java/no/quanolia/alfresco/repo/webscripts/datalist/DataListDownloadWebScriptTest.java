/*
 * Exercises the data list export end to end. It fills a punch list with two items and reads the
 * export progress before and after the export. It then fetches the finished workbook's node
 * reference through the progress call in xlsx format. Next it opens the stored workbook with POI,
 * checks its header and rows, and sends the same bytes back through the bulk import. A site node,
 * which is not a list, is refused with 400. Progress is read per list, and the expected values
 * (0%, 100%, then 0% again once the xlsx format is fetched) make the order of these calls matter.
 */
package no.quanolia.alfresco.repo.webscripts.datalist;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;
import no.quanolia.alfresco.repo.webscripts.bulkimport.BulkImportPostTest;

/**
 * POST /lyse/api/datalist-download (the xlsx export) and GET /lyse/api/datalist-download/progress (json, xlsx);
 * the export, headed by the property titles, imports back through POST /lyse/api/bulk-import.
 */
public class DataListDownloadWebScriptTest {

    @Test
    public void aListIsExportedToASpreadsheetAndItsProgressReported() throws Exception {
        SiteListItems epc = new SiteListItems("contractor-project");
        String list = epc.list("lysedl:punchList");
        epc.item("lysedl:punchList", new JSONObject().put("prop_lyse_punchCategory", "A"));
        epc.item("lysedl:punchList", new JSONObject().put("prop_lyse_punchCategory", "B"));
        String progress = "/lyse/api/datalist-download/progress?nodeRef=" + list;
        // A fresh list is expected to report 0% before any export has run.
        assertEquals("0%", get(ADMIN, progress).expect(200).json().getString("message"));

        JSONObject export = post(ADMIN, "/lyse/api/datalist-download?nodeRef=" + list, new JSONObject()).expect(200).json();
        assertEquals(2, export.getInt("items"));
        assertEquals("100%", get(ADMIN, progress).expect(200).json().getString("message"));
        JSONObject done = get(ADMIN, progress + "&format=xlsx").expect(200).json();
        // The xlsx format of the progress call must name the same workbook node as the export's
        // own answer, and reading it resets the progress, as the next assertion expects.
        assertEquals(export.getString("excel"), done.getString("excel"));
        assertEquals("0%", get(ADMIN, progress).expect(200).json().getString("message"));

        // Reads the whole stored workbook into memory as the system user; try-with-resources
        // closes the content stream.
        byte[] excel = AuthenticationUtil.runAsSystem(() -> {
            ContentService contentService = context().getBean("ContentService", ContentService.class);
            try (InputStream in = contentService.getReader(new NodeRef(done.getString("excel")), ContentModel.PROP_CONTENT).getContentInputStream()) {
                return in.readAllBytes();
            }
        });
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(excel)).getSheetAt(0);
        // Row 0 is a frozen header: the horizontal split sits at top row 1, and with two items the
        // last row index is 2.
        assertEquals(1, sheet.getPaneInformation().getHorizontalSplitTopRow());
        assertEquals(2, sheet.getLastRowNum());
        int category = -1;
        // Columns are found by header title rather than position, so the check holds whatever
        // order the properties are written in; if no header matches, category stays -1 and the
        // lookups below fail.
        for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++) {
            if ("Punch category".equals(sheet.getRow(0).getCell(c).getStringCellValue())) {
                category = c;
            }
        }
        assertEquals("A", sheet.getRow(1).getCell(category).getStringCellValue());
        assertEquals("B", sheet.getRow(2).getCell(category).getStringCellValue());
        // Importing the exported bytes back into the same list adds two more items, giving four
        // names, which shows the export's title headers are accepted by the importer.
        BulkImportPostTest.upload(list, "false", "list.xlsx", excel).expect(200);
        assertEquals(4, BulkImportPostTest.names(list).size());

        post(ADMIN, "/lyse/api/datalist-download?nodeRef=" + epc.siteNode, new JSONObject()).expect(400);
    }
}
