/*
 * Checks that LyseNodeUtils.removeDummyNoderefFromString drops every occurrence of a given
 * placeholder node reference from a comma-separated list. It keeps the remaining entries in order
 * with exactly one comma between them. The cases place the placeholder in the middle, at the
 * start, at the end and several times at once.
 */
package no.quanolia.alfresco.repo.utils;

import org.junit.Assert;
import org.junit.Test;

public class RemoveDummyFromStringTest {
	
	@Test
	public void testRemoveDummyNoderef(){
		LyseNodeUtils lyseNodeUtils = new LyseNodeUtils();
		
		String values = "hej,workspace://SpacesStore/NONE,hopp,yolo";
		String expected = "hej,hopp,yolo";
		// Removing a middle entry also removes one of its adjacent commas, so "hej,X,hopp,yolo"
		// becomes "hej,hopp,yolo".
		String response = lyseNodeUtils.removeDummyNoderefFromString(values, "workspace://SpacesStore/NONE");
		Assert.assertEquals(response, expected);
		
		expected = "workspace://SpacesStore/29808ca8-905d-4523-a49a-20f5fa41a4c4,workspace://SpacesStore/bf7f782b-05eb-4dd6-bfe6-c34a879bc116";
		// Placeholder first: its trailing comma must go too.
		values = "workspace://SpacesStore/NONE,workspace://SpacesStore/29808ca8-905d-4523-a49a-20f5fa41a4c4,workspace://SpacesStore/bf7f782b-05eb-4dd6-bfe6-c34a879bc116";
		response = lyseNodeUtils.removeDummyNoderefFromString(values, "workspace://SpacesStore/NONE");
		Assert.assertEquals(response, expected);
		
		// Placeholder last: its leading comma must go, so no trailing comma remains.
		values = "workspace://SpacesStore/29808ca8-905d-4523-a49a-20f5fa41a4c4,workspace://SpacesStore/bf7f782b-05eb-4dd6-bfe6-c34a879bc116,workspace://SpacesStore/NONE";
		response = lyseNodeUtils.removeDummyNoderefFromString(values, "workspace://SpacesStore/NONE");
		Assert.assertEquals(response, expected);
		
		values = "workspace://SpacesStore/29808ca8-905d-4523-a49a-20f5fa41a4c4,workspace://SpacesStore/NONE,workspace://SpacesStore/bf7f782b-05eb-4dd6-bfe6-c34a879bc116";
		response = lyseNodeUtils.removeDummyNoderefFromString(values, "workspace://SpacesStore/NONE");
		Assert.assertEquals(response, expected);
		
		// Three occurrences, at the start, middle and end, still give the same two-entry result as
		// the single-occurrence cases.
		values = "workspace://SpacesStore/NONE,workspace://SpacesStore/29808ca8-905d-4523-a49a-20f5fa41a4c4,workspace://SpacesStore/NONE,workspace://SpacesStore/bf7f782b-05eb-4dd6-bfe6-c34a879bc116,workspace://SpacesStore/NONE";
		response = lyseNodeUtils.removeDummyNoderefFromString(values, "workspace://SpacesStore/NONE");
		Assert.assertEquals(response, expected);
		
	}
	
	/**
	 * Has no assertion and only prints the pieces.
	 */
	@Test
	public void testSplit(){
		String values = "epc";
		// The pipe is escaped because split takes a regex and an unescaped "|" matches the empty
		// string, which would split between every character. "epc" has no pipe, so this loop
		// prints one element.
		String[] siteType = values.split("\\|");
		for(int x=0;x<siteType.length;x++){
			System.out.println(siteType[x]);
		}
	}
	
	
	
	
}
