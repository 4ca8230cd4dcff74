/*
 * Writes a small Deci core as a .jv source under the temporary directory and runs ICEJVCC on it
 * through the shell with System.out captured. Tests then check fragments of the generated Java, C
 * and SystemVerilog, plus the coretypes.h written under the working directory. Variants built by
 * string edits on DECI cover /OPT, /OLDDEP, a missing source, an unknown putVars name and a core
 * without process. Two tests call tokenLength and parseBlockComment on an icejvcc instance
 * directly. BeforeAll records which directory levels the runs will create in the working
 * directory, and AfterAll deletes them.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** ICEJVCC on the Deci core of JOBS.md (run through the shell), its error paths, the tokenizer and block comments. */
class IcejvccTest {
    /**
     * The core declares two int_4 fields, has setDec publish dec through putVars, and in process
     * writes the absolute value of one sample in every dec. Its block comment carries the
     * testVector setting checked in the Verilog. run replaces every Deci with the variant's name,
     * so the class name, file name and generated names stay consistent.
     */
    static final String DECI = "package nxm.ice.core;\n\nimport nxm.ice.lib.Core;\nimport nxm.ice.lib.CoreFactory;\n"
        + "import nxm.ice.lib.CoreNative;\n\n/* Deci: keeps one of every dec input samples.\n   testVector={c_cnt[7:0]} */\n\n"
        + "public class Deci extends CoreFactory {\n\n  public static final int FLOW = STREAM;\n"
        + "  public static final int BW = 32;\n  public static final int MAXDEC = 16;\n\n"
        + "  public static class CORE extends Core {\n\n    int_4 dec, idec;\n\n"
        + "    public int init ( ) {\n      dec = 1;\n      return 0;\n    }\n\n"
        + "    public void setDec ( int_4 d ) {\n      dec = d;\n      putVars(\"dec\");\n    }\n\n"
        + "    public int open ( ) {\n      idec = 0;\n      return 0;\n    }\n\n"
        + "    public int process ( StreamI si, StreamO so ) {\n      int_4 x;\n      while (si.rok && so.wok) {\n"
        + "        x = si.rdL();\n        x = absi(x);\n        if (idec == 0) so.wrL(x);\n        idec = idec + 1;\n"
        + "        if (idec == dec) idec = 0;\n      }\n      return 0;\n    }\n\n"
        + "    public int close ( ) {\n      return 0;\n    }\n  }\n}\n";
    /**
     * OPEN and CLOSE must match DECI character for character, because later tests move or cut
     * methods by replace and indexOf on them; any change to DECI's layout makes those edits
     * silently match nothing.
     */
    static final String OPEN = "    public int open ( ) {\n      idec = 0;\n      return 0;\n    }\n\n";
    static final String CLOSE = "    public int close ( ) {\n      return 0;\n    }\n";
    /** coretypes.h is written under the current directory; the first level this class creates is removed after. */
    static Path made;
    @TempDir Path dir;
    Midas M = new Midas();

    @BeforeAll
    static void note() {
        // Walks from nxm/ice/code up through its parents and keeps the last missing level, which
        // is the topmost one. For example, if nxm exists but nxm/ice does not, made ends as
        // nxm/ice, so existing directories are never deleted.
        for (Path p = Paths.get("nxm/ice/code"); p != null; p = p.getParent()) if (!Files.exists(p)) made = p;
    }

    @AfterAll
    static void clean() throws IOException {
        if (made == null || !Files.exists(made)) return;
        // Reverse order visits children before their parent, so each directory is already empty
        // when its own delete runs.
        try (Stream<Path> s = Files.walk(made)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    }

    /** Writes the source as dir/nxm/ice/core/NAME.jv, runs ICEJVCC on it; returns {status, printed text}. */
    Object[] run(String name, String src, String switches) throws IOException {
        Path core = Files.createDirectories(dir.resolve("nxm/ice/core"));
        // A null source writes nothing, which sets up the missing-file case.
        if (src != null) Files.writeString(core.resolve(name + ".jv"), src.replace("Deci", name));
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The capturing stream autoflushes, and the finally block restores the real System.out
        // even when execute throws.
        System.setOut(new PrintStream(b, true));
        try {
            // IN names the core without an extension; the missing-source test shows the job looks
            // for NAME.jv.
            return new Object[] { Shell.execute(M, "ICEJVCC IN=" + core.resolve(name) + switches), b.toString() };
        } finally {
            System.setOut(out);
        }
    }

    String out(String file) throws IOException {
        return Files.readString(dir.resolve("nxm/ice/core/" + file));
    }

    @Test
    void deciGivesCompiledJavaCAndVerilog() throws IOException {
        Object[] r = run("Deci", DECI, " /VERBOSE");
        assertEquals(9, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("IceJVCC Generating: " + dir.resolve("nxm/ice/core/Deci.sv")), (String) r[1]);
        String j = out("Deci.java");
        assertTrue(j.contains("public static class JVM extends CORE") && j.contains("public JVM() { setFlow(STREAM); }"), j);
        // absi becomes Math.abs in the Java, and the one-line if gains braces.
        assertTrue(j.contains("x = Math.abs (x);") && j.contains("if (idec == 0) {\n        so.wrL (x);\n      }"), j);
        assertTrue(Files.exists(dir.resolve("nxm/ice/core/Deci$CORE.class")));
        String c = out("Deci.c");
        for (String s : new String[] { "#define CORE_NAME Deci", "#define CORE_AREA nxm_ice_core", "#define CORE_FLOW 1",
                "#define BW (32)", "#define MAXDEC 16", "typedef struct {\n  HALO halo;\n  int_4 dec;\n  int_4 idec;\n} Deci;",
                "HW_loadInt  (planp,plan->dec);\n  HW_loadInt  (planp,plan->idec);",
                "HW_loadAddr(plan,0);HW_loadInt(plan,plan->dec);", "x = Stream_rdL (si);", "x = abs (x);",
                "int_4 Deci_poll (Deci* plan) { return 0; }", "  free(plan);\n  return 0;\n}", "Deci* Deci_subCore (" })
            assertTrue(c.contains(s), s);
        String v = out("Deci.sv");
        for (String s : new String[] { "module Deci_core", "setter #(2,1) bank", "localparam NL=16, MAXDEC=16;",
                "localparam CV_dec=256,CV_idec=260;", "sequencer #(16,70,SEQ_PARAMS)", "if (s_set[0]) dec <= s_val;",
                "if (c_en[5]) begin x <= (x < 0) ? - x : x; end", "if (c_xn[7]) begin so_wen <= T; so_wbus <= x; end",
                "assign s_test = {c_cnt[7:0]};" })
            assertTrue(v.contains(s), s);
        // Exactly 13 setLine f_ occurrences are expected in the module.
        assertEquals(13, v.split("setLine f_", -1).length - 1);
        // This path is relative to the working directory, not the temporary one, which is why
        // note() and clean() track it.
        String h = Files.readString(Paths.get("nxm/ice/code/soc/lib/coretypes.h"));
        assertTrue(h.contains("typedef logic signed [31:0] int_4;") && h.contains("typedef struct packed { fptx x , y ; } CxFptx;"), h);
    }

    @Test
    void optSwitchNamesTheCoreArea() throws IOException {
        assertEquals(9, run("Deci", DECI, " /OPT=area")[0]);
        assertTrue(out("Deci.c").contains("#define CORE_AREA nxm_area_core"));
    }

    @Test
    void missingSourceIsAnError() throws IOException {
        Object[] r = run("Nope", null, "");
        assertNotEquals(9, r[0]);
        assertTrue(((String) r[1]).contains("Nope.jv"), (String) r[1]);
    }

    /** Slips JVLAST, JVOLD and the C Defines: open() last, /OLDDEP and a BW left to its default NP*32. */
    @Test
    void openLastOldDepAndDefaultDefines() throws IOException {
        // Drops open() from its place, re-adds it after close(), and removes the BW line so the C
        // output falls back to NP*32.
        String src = DECI.replace(OPEN, "").replace(CLOSE, CLOSE + "\n" + OPEN).replace("  public static final int BW = 32;\n", "");
        Object[] r = run("DeciL", src, " /OLDDEP");
        assertEquals(9, r[0], (String) r[1]);
        assertTrue(out("DeciL.c").contains("#define BW (NP*32)\n"));
        assertTrue(out("DeciL.sv").contains("sequencer #(16,70,SEQ_PARAMS)"));
    }

    @Test
    void unknownPutVarsNameIsReported() throws IOException {
        Object[] r = run("DeciU", DECI.replace("putVars(\"dec\")", "putVars(\"bogus\")"), "");
        assertNotEquals(9, r[0]);
        assertTrue(((String) r[1]).contains("Unknown parameter in upDate() call: bogus"), (String) r[1]);
    }

    @Test
    void coreWithoutProcessHasNoVerilogModule() throws IOException {
        // Keeps everything before process and from close() on, so the core loses process. The run
        // still returns 9, and the .sv keeps the localparam but has no module.
        String src = DECI.substring(0, DECI.indexOf("    public int process")) + DECI.substring(DECI.indexOf(CLOSE));
        Object[] r = run("DeciN", src, "");
        assertEquals(9, r[0]);
        assertTrue(((String) r[1]).contains("No process method for verilog implementation"), (String) r[1]);
        assertFalse(out("DeciN.sv").contains("module"));
        assertTrue(out("DeciN.sv").contains("localparam MAXDEC=16;"));
    }

    @Test
    void tokenLengths() {
        icejvcc p = new icejvcc();
        // The second argument is the preceding token, and it decides whether a leading minus sign
        // is an operator or the sign of a number.
        assertEquals(1, p.tokenLength("-1)", "a"));        // after an operand '-' is an operator
        assertEquals(2, p.tokenLength("-1)", "("));        // after '(' it starts a number
        assertEquals(4, p.tokenLength("1e-5+x", null));    // the exponent sign stays in the number
        // The token is 0x1FL, five characters, and it ends at the semicolon.
        assertEquals(5, p.tokenLength("0x1FL;", null));
        assertEquals(2, p.tokenLength("+=1", "x"));
        assertEquals(2, p.tokenLength("==b", "a"));
        assertEquals(1, p.tokenLength("=-1", "x"));        // '=' takes no following '-'
        assertEquals(6, p.tokenLength("si.rdL()", null));  // dotted names are one token
        // The empty brackets stay with the name, giving six characters.
        assertEquals(6, p.tokenLength("name[] x", null));
        // A quoted string is one token, including both quotes and the space inside.
        assertEquals(5, p.tokenLength("\"a b\" c", null));
        assertEquals(1, p.tokenLength("(a)", null));
    }

    @Test
    void blockCommentSettings() {
        icejvcc p = new icejvcc();
        // With a key, the brace-wrapped value after key= is returned; the != form and an absent
        // key both give null.
        assertEquals("{c_cnt[7:0]}", p.parseBlockComment("/* x testVector={c_cnt[7:0]} */", "testVector"));
        assertNull(p.parseBlockComment("/* testVector!={c_cnt[7:0]} */", "testVector"));
        assertNull(p.parseBlockComment("/* traceVector={a} */", "testVector"));
        // Without a key, recognised settings are stored in the fifoResets and testVector fields.
        p.parseBlockComment("/* fifoResets={1} testVector={c_cnt[7:0]} */");
        assertEquals("{1}", p.fifoResets);
        assertEquals("{c_cnt[7:0]}", p.testVector);
    }
}
