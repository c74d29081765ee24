/*
 * Checks the launcher's data reading, link lookup and font metrics on one suite left in its
 * language menu, reading static fields and calling static methods by reflection. The gmg2 helper
 * builds a small stream in the layout get_gmg2_link reads, and text wraps a string for
 * get_gmg_link.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the launcher's jobs rest on, checked on the suite as it stands in its language menu. */
public class LauncherRulesTest {
	static SuiteRun s;

	@BeforeClass
	public static void start() throws Exception {
		s = new SuiteRun();
	}

	@Test
	public void loadDataReadsGmg2DemoAndTakesTheLinkFromGmg2() throws Exception {
		// These are loaded from the suite's resources at start: two languages, five adverts
		// (advert 1 carries the link and advert 0 has none), and the menu link labels.
		// intro_adverts lists advert 1 before 0, so the first intro slide is the linked one; only
		// it may be skipped, and only the second runs on a timer.
		assertEquals(Boolean.TRUE, s.get("GameRun.MULTI_LANGUAGE"));
		assertEquals(64, s.num("GameRun.IMG_HEIGHT"));
		assertEquals(5, s.num("GameRun.GAME_ADVERTS_NUM"));
		Object[] adverts = (Object[]) s.get("GameRun.adverts");
		assertEquals("http://localhost/", field(adverts[1], "url"));
		assertEquals("", field(adverts[0], "url"));
		assertArrayEquals(new String[] { "GAME 2", "SPIEL 2" }, (String[]) field(adverts[4], "texts"));
		Object[] links = (Object[]) s.get("GameRun.menu_links");
		assertArrayEquals(new String[] { "ENGLISH", "DEUTSCH" }, (String[]) field(links[0], "texts"));
		assertArrayEquals(new String[] { "OK", "OK" }, (String[]) field(links[1], "texts"));
		assertArrayEquals(new byte[] { 1, 0 }, (byte[]) s.get("GameRun.intro_adverts"));
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) s.get("GameRun.intro_adverts_skip"));
		assertArrayEquals(new boolean[] { false, true }, (boolean[]) s.get("GameRun.intro_adverts_timer"));
		assertArrayEquals(new byte[] { 0 }, (byte[]) s.get("GameRun.outro_adverts"));
	}

	@Test
	public void moreGamesLinkFromGmgAndGmg2() throws Exception {
		assertEquals("http://localhost/", s.call("GameRun.get_gmg2_link", s.type("GameRun").getResourceAsStream("/gmg2")));
		// With the flag after the advert clear, the advert's URL is the answer; with it set, the
		// answer is empty.
		assertEquals("http://localhost/ad", s.call("GameRun.get_gmg2_link", gmg2("http://localhost/ad", false)));
		assertEquals("", s.call("GameRun.get_gmg2_link", gmg2("http://localhost/ad", true)));
		// In gmg text, a first line "t" enables the link on the second line, with its trailing
		// space trimmed. A first line "f", or a link that reads "Null", gives an empty answer.
		assertEquals("http://localhost/", s.call("GameRun.get_gmg_link", text("t\r\nhttp://localhost/ ")));
		assertEquals("", s.call("GameRun.get_gmg_link", text("f\r\nhttp://localhost/")));
		assertEquals("", s.call("GameRun.get_gmg_link", text("t\r\nNull")));
	}

	@Test
	public void charOffsetsShareOneGlyphPerLetterAndWidthsComeFromFontBin() throws Exception {
		// Upper and lower case share one glyph offset (64 for A and a), '!' maps to 0, and codes
		// 192 and 339 map to 191 and 107.
		assertEquals(64, s.call("GameRun.getCharOffset", (int) 'A'));
		assertEquals(64, s.call("GameRun.getCharOffset", (int) 'a'));
		assertEquals(0, s.call("GameRun.getCharOffset", (int) '!'));
		assertEquals(191, s.call("GameRun.getCharOffset", 192));
		assertEquals(107, s.call("GameRun.getCharOffset", 339));
		byte[] w = Files.readAllBytes(Paths.get("src/main/resources/font.bin"));
		// The width of "a A0" sums font.bin's bytes at each glyph index: 64 for a and A, 72 for
		// the space and 15 for 0. _font_offset[2] equals the first two widths added, so the
		// offsets are running sums.
		assertEquals(w[64] + w[72] + w[64] + w[15], s.call("GameRun.getStringDimension", "a A0"));
		assertEquals((short) (w[0] + w[1]), ((short[]) s.get("GameRun._font_offset"))[2]);
	}

	static Object field(Object o, String name) throws Exception {
		return o.getClass().getField(name).get(o);
	}

	static InputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	/** A gmg2 with one advert of the given URL, and a first menu link with an empty URL or none. */
	static InputStream gmg2(String advertUrl, boolean emptyLink) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1 });
		d.writeUTF("a.png");
		d.writeUTF(advertUrl);
		d.writeUTF("A");
		d.writeByte(0);
		d.writeBoolean(emptyLink);
		d.writeUTF("");
		return new ByteArrayInputStream(b.toByteArray());
	}
}
