/*
 * Checks how ArchSFN builds and steps numbered file names. The run of digits in a name is counted
 * up and wraps after the given count. A %d format is filled in, and a name without digits gets a
 * _n suffix counted from 1.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** ArchSFN naming of numbered files (the archive case is in PicfaninTest). */
class ArchSFNTest {

    @Test
    void numberedNamesAndWrap() {
        // With count 3 the names run 0042, 0043 and 0044, and the third nextSFN wraps back to the
        // starting 0042.
        ArchSFN s = new ArchSFN(null, "data_0042.tmp", 3);
        assertEquals("data_0042.tmp", s.getSFN());
        assertEquals("data_0043.tmp", s.nextSFN());
        assertEquals("data_0044.tmp", s.nextSFN());
        assertEquals("data_0042.tmp", s.nextSFN());
        // The %03d format is filled with 0. A {X=1} tail stays after the counted digits (0009
        // becomes 0010). A URL name without an extension gains .tmp.
        assertEquals("file000.tmp", new ArchSFN(null, "file%03d.tmp", 0).getSFN());
        assertEquals("d_0010{X=1}", new ArchSFN(null, "d_0009{X=1}", 0).nextSFN());
        assertEquals("http://h/x_7.tmp", new ArchSFN(null, "http://h/x_7", 0).getSFN());
    }

    @Test
    void nameWithoutDigitsAndNoTableOfContents() {
        ArchSFN s = new ArchSFN(null, "nosuchdir_h7/abc.tmp", 0);
        assertEquals("nosuchdir_h7/abc.tmp_1", s.getSFN());
        assertEquals("nosuchdir_h7/abc.tmp_2", s.nextSFN());
    }
}
