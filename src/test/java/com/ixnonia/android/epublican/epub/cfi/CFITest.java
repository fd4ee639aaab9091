/*
 * Checks the CFI and SFI rules in plain JUnit, without an Android runtime: parsing and printing,
 * spine index, ordering, containment and intersection of ranges, and building ranges from points.
 * Most tests parse spec strings with CFIParser or SFI.parse and compare the results with expected
 * strings, while the last test builds an index from a temporary XHTML file.
 */
package com.ixnonia.android.epublican.epub.cfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnonia.android.epublican.epub.index.SpatialString;
import com.ixnonia.android.epublican.epub.sfi.SFI;
import com.ixnonia.android.epublican.epub.sfi.SFIPoint;
import com.ixnonia.android.epublican.tree.index.Index;
import com.ixnonia.android.epublican.tree.index.SFItoCFIIndex;

import java.io.File;
import java.nio.file.Files;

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
        // In /6/4 the step after the package's /6 is 4, and an even step n names child n/2 - 1, so
        // 4 gives spine index 1. /4/2 has no "!" into a content document, so its spine index is
        // -1.
        assertEquals(1, wrapped.spineIndex());
        assertEquals(-1, CFIParser.parse("/4/2").spineIndex());
    }

    @Test
    public void rangeContainsItsPointsAndOrdersByDocumentPosition() throws Exception {
        CFI chapter = CFIParser.parse("epubcfi(/6/4!/4,/2,/40)");

        assertTrue(chapter instanceof CFIRange);
        assertEquals(1, chapter.spineIndex());
        // The range has the common part /6/4!/4 and runs from /2 to /40, so /34 lies inside it;
        // /6/2 is spine item 0, which is outside.
        assertTrue(CFI.contains("epubcfi(/6/4!/4,/2,/40)", "epubcfi(/6/4!/4/34)"));
        assertFalse(CFI.contains("epubcfi(/6/4!/4,/2,/40)", "epubcfi(/6/2!/4/34)"));
        // The ranges 2..10 and 8..20 share 8..10, so they intersect.
        assertTrue(CFI.intersects("epubcfi(/6/4!/4,/2,/10)", "epubcfi(/6/4!/4,/8,/20)"));
        // Spine item 0 sorts before spine item 1, whatever follows; within one text node,
        // character offset 9 sorts after offset 3.
        assertTrue(CFIParser.parse("/6/2!/4/10").compareTo(CFIParser.parse("/6/4!/4/2")) < 0);
        assertTrue(CFIParser.parse("/6/4!/4/2/1:9").compareTo(CFIParser.parse("/6/4!/4/2/1:3")) > 0);
    }

    @Test(expected = CFIException.class)
    public void rejectsAMalformedCFI() throws Exception {
        // The closing parenthesis is missing.
        CFIParser.parse("epubcfi(/6/4!/4/2");
    }

    @Test(expected = CFIException.class)
    public void rejectsARangeWhoseStartIsOneAfterItsEnd() throws Exception {
        // The start, at character offset 3, lies one after the end, at offset 2, so the range is
        // refused.
        CFIRange.createRangeFromPoints((CFIPoint) CFIParser.parse("/6/4!/4/2/1:3"),
                                       (CFIPoint) CFIParser.parse("/6/4!/4/2/1:2"));
    }

    @Test
    public void buildsRangesFromPointsOfUnequalDepthAndKeepsTheSourcePoints() throws Exception {
        CFIPoint start = (CFIPoint) CFIParser.parse("/6/4!/4/2/1:3");
        CFIPoint end = (CFIPoint) CFIParser.parse("/6/4!/4/2");

        // The end is an ancestor of the start, so their lowest common part is the end itself.
        assertEquals("/6/4!/4/2", CFIRange.createLowestCommonRangeFromPoints(start, end).getCommon().toString());
        // asDirect drops the package part up to "!", leaving the path within the content document.
        assertEquals("/4/2/1:3", start.asDirect().toString());
        assertEquals("/6/4!/4/2/1:3", start.toString());
        // The start still prints and compares as it was parsed, so the two calls above did not
        // change it.
        assertEquals(start, CFIParser.parse("/6/4!/4/2/1:3"));
    }

    @Test
    public void aRangeThroughContentDocumentsIsNotInThePackage() throws Exception {
        // The common part stops at /6 while both ends step through "!" into content documents, so
        // the range is not in the package; without any "!" it is.
        assertFalse(CFIParser.parse("epubcfi(/6,/4!/4/2,/8!/4/40)").inPackage());
        assertTrue(CFIParser.parse("epubcfi(/6,/4,/8)").inPackage());
    }

    @Test
    public void sfiRangesCutToADepthReparseAndOverlapAnEnclosingRange() throws Exception {
        SFI verses = SFI.parse("sfi(/Matthew/1,/2,/3)");
        // Cutting to depth 2 keeps the book and the chapter, so the verse range 2 to 3 in Matthew
        // 1 becomes Matthew 1.
        SFI chapter = verses.toDepth(2);
        assertEquals(chapter, SFI.parse(chapter.toSpec()));
        assertEquals("Matthew 1", chapter.toCanonicalizedString());

        SFI inner = SFI.parse("sfi(/Matthew/2,/1,/5)");
        SFI outer = SFI.parse("sfi(/Matthew,/1/1,/3/1)");
        // Inner is Matthew 2:1 to 2:5 and outer is Matthew 1:1 to 3:1; chapter 2 lies inside, and
        // the check must hold from both sides.
        assertTrue(inner.intersects(outer));
        assertTrue(outer.intersects(inner));
    }

    @Test
    public void aBlankSFIPointComparesAndPrints() {
        SFIPoint blank = new SFIPoint();
        assertEquals(new SFIPoint(), blank);
        assertEquals(new SFIPoint().hashCode(), blank.hashCode());

        // The expected string is what pad fills in for the remaining steps once step 0 is set to
        // 1.
        blank.pad().setStep(0, 1);
        assertEquals("sfi(/Genesis/255/255)", blank.toString());
    }

    @Test
    public void textOverlapsInBothDirections() {
        // "abc" and "cde" share "c".
        assertTrue(new SpatialString("abc").intersects(new SpatialString("cde")));
        assertTrue(new SpatialString("cde").intersects(new SpatialString("abc")));
    }

    @Test
    public void anIndexDocumentMayStartWithAnOrdinaryLink() throws Exception {
        File page = File.createTempFile("scripture-index", ".xhtml");
        page.deleteOnExit();
        // The first anchor has no data-key, yet the index must still be recognised from the keyed
        // links after it, and only those two links are counted.
        Files.write(page.toPath(), ("<html><body><a href=\"#top\">Top</a>"
                + "<a data-key=\"sfi(/John/3)\" data-value=\"epubcfi(/6/4!/4/2)\">John 3</a>"
                + "<a data-key=\"sfi(/John/3/16)\" data-value=\"epubcfi(/6/4!/4/2/8)\">16</a></body></html>").getBytes("UTF-8"));

        Index index = Index.forURL(page.toURI().toURL());

        assertTrue(index instanceof SFItoCFIIndex);
        assertEquals(2, index.size());
    }
}
