/*
 * Checks MultiMap through one map: duplicate keys stay separate entries in insertion order, get
 * gives the first value of a key, removing through the entry iterator drops one entry, and
 * remove(key) drops every value of the key.
 */
package com.lanlevio.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiMapTest {

    /** One key holds several values in order; get gives the first; remove drops them all. */
    @Test
    public void keepsEveryValueOfAKey() {
        MultiMap<String, Integer> map = new MultiMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("a", 3);

        // Three values under two keys: size counts values, not distinct keys.
        assertEquals(3, map.size());
        assertEquals(Integer.valueOf(1), map.get("a"));
        assertNull(map.get("z"));
        assertTrue(map.containsValue(3));
        List<String> seen = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            seen.add(entry.getKey() + "=" + entry.getValue());
        }
        assertEquals(Arrays.asList("a=1", "b=2", "a=3"), seen);

        Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
        it.next();
        // Removes only a=1, the first entry, so get("a") then gives 3.
        it.remove();
        assertEquals(2, map.entrySet().size());
        assertEquals(Integer.valueOf(3), map.get("a"));

        map.put("a", 4);
        map.remove("a");
        assertFalse(map.containsKey("a"));
        // Both a=3 and a=4 are gone, leaving only b=2.
        assertEquals(1, map.size());
        assertEquals(Integer.valueOf(2), map.get("b"));
    }
}
