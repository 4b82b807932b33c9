/*
 * Unit tests for the static helpers in Helpers.Utils: flattening XML into a map keyed by element
 * paths, encoding URL paths, reading query and fragment parameters, hex and SHA-1 formatting, and
 * reading integer preferences stored as strings. Each test compares the helpers' output against
 * fixed expected values, and only the preference test touches shared state.
 */
package com.cydalor.youid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.cydalor.youid.Helpers.Utils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(YouIDRunner.class)
public class HelpersTest {

    @Test
    public void xml2MapFlattensPathsAttributesFirstOccurrence() {
        // The keys drop the namespace prefix and join element names with dots. The first href is
        // trimmed of its spaces. The second response's "/b" is not kept, so the first occurrence
        // of a path wins.
        Map<String, String> m = Utils.Xml2Map("<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href> /a </D:href>"
                + "<D:propstat><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
                + "<D:response><D:href>/b</D:href></D:response></D:multistatus>");
        assertEquals("/a", m.get("multistatus.response.href"));
        assertEquals("HTTP/1.1 200 OK", m.get("multistatus.response.propstat.status"));
        // Attributes are keyed as element name, '#', attribute name.
        assertEquals("/x", Utils.Xml2Map("<item path=\"/x\"/>").get("item#path"));
        // Input that does not parse yields an empty map rather than an exception.
        assertEquals(0, Utils.Xml2Map("not xml").size());
    }

    @Test
    public void urlsAndHex() {
        assertEquals("/my%20dir/a%2Bb%26.ttl", Utils.encodePath("/my dir/a+b&.ttl"));
        // The parameter is found in the query, '+' decodes to a space, and the "#t=2" fragment is
        // not part of the value.
        assertEquals("a b", Utils.extractParamFromUrl("http://id.example/cb?x=1&code=a+b#t=2", "code"));
        // A bare query string with no '?' is also searched.
        assertEquals("tok", Utils.extractParamFromUrl("access_token=tok&expires=5", "access_token"));
        // A parameter that appears only in the fragment is not found by this method, hence null.
        assertNull(Utils.extractParamFromUrl("http://id.example/cb#code=1", "code"));
        // extractParamFromUrlRef reads the fragment instead and percent-decodes %2F to '/'.
        assertEquals("t/1", Utils.extractParamFromUrlRef("http://id.example/cb?a=1#access_token=t%2F1", "access_token"));
        byte[] b = { 0x0a, (byte) 0xff, 0 };
        // Passing '\0' as the separator means no separator is written between bytes.
        assertEquals("0aff00", Utils.ToHexString(b, '\0'));
        assertEquals("0a:ff:00", Utils.ToHexString(b, ':'));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.sha1("abc"));
    }

    @Test
    public void prefIntKeptAsString() {
        SharedPreferences p = TestSupport.prefs();
        // The integer is stored as a string; "bad" is a value that cannot be parsed as a number.
        p.edit().putString("cert_serial_num", "41").putString("bad", "x").commit();
        assertEquals(41, Utils.getPrefInt(p, "cert_serial_num", 1));
        // Both a missing key and an unparsable value fall back to the default.
        assertEquals(7, Utils.getPrefInt(p, "missing", 7));
        assertEquals(7, Utils.getPrefInt(p, "bad", 7));
    }
}
