package com.ixnonia.android.epublican.epub.cfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The CFI rules that reading positions, annotations and the Book Chapter label rest on.
 */
public class CFITest {

    @Test
    public void parsesWrappedAndBareFormsToTheSameSpinePosition() throws Exception {
        CFI wrapped = CFIParser.parse("epubcfi(/6/4!/4/2/1:3)");
        CFI bare = CFIParser.parse("/6/4!/4/2/1:3");

        assertEquals(wrapped, bare);
        assertEquals("epubcfi(/6/4!/4/2/1:3)", bare.toSpec());
        assertEquals(1, wrapped.spineIndex());
        assertEquals(-1, CFIParser.parse("/4/2").spineIndex());
    }

    @Test
    public void rangeContainsItsPointsAndOrdersByDocumentPosition() throws Exception {
        CFI chapter = CFIParser.parse("epubcfi(/6/4!/4,/2,/40)");

        assertTrue(chapter instanceof CFIRange);
        assertEquals(1, chapter.spineIndex());
        assertTrue(CFI.contains("epubcfi(/6/4!/4,/2,/40)", "epubcfi(/6/4!/4/34)"));
        assertFalse(CFI.contains("epubcfi(/6/4!/4,/2,/40)", "epubcfi(/6/2!/4/34)"));
        assertTrue(CFI.intersects("epubcfi(/6/4!/4,/2,/10)", "epubcfi(/6/4!/4,/8,/20)"));
        assertTrue(CFIParser.parse("/6/2!/4/10").compareTo(CFIParser.parse("/6/4!/4/2")) < 0);
        assertTrue(CFIParser.parse("/6/4!/4/2/1:9").compareTo(CFIParser.parse("/6/4!/4/2/1:3")) > 0);
    }

    @Test(expected = CFIException.class)
    public void rejectsAMalformedCFI() throws Exception {
        CFIParser.parse("epubcfi(/6/4!/4/2");
    }
}
