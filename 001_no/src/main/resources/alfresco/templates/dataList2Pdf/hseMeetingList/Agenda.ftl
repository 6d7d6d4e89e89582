<#-- Agenda of a meeting as XSL-FO (rendered to PDF): the meeting's header fields, then the chosen list items. -->
<?xml version="1.0" encoding="UTF-8"?>
<fo:root xmlns:fo="http://www.w3.org/1999/XSL/Format">
    <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
            <fo:region-body/>
        </fo:simple-page-master>
    </fo:layout-master-set>
    <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
            <fo:block font-size="16pt" font-weight="bold">Agenda: ${(headerProperties.heading!"")?xml}</fo:block>
            <fo:block>Project: ${(headerProperties.siteName!"")?xml}</fo:block>
            <fo:block>Meeting: ${(headerProperties.meetingType!"")?xml} ${(headerProperties.meetingNumber!"")?xml}, ${(headerProperties.meetingDate!"")?xml}, ${(headerProperties.meetingLocation!"")?xml}</fo:block>
            <fo:block>Participants: ${(headerProperties.projectParticipants!"")?xml} ${(headerProperties.externalParticipants!"")?xml}</fo:block>
            <fo:block space-after="1em">${(headerProperties.meetingText!"")?xml}</fo:block>
            <#if items??>
            <#list items as item>
            <fo:block>${item_index + 1}. ${(item.name!"")?xml}</fo:block>
            </#list>
            </#if>
            <fo:block space-before="1em">${(headerProperties.datalistUrl!"")?xml}</fo:block>
        </fo:flow>
    </fo:page-sequence>
</fo:root>
