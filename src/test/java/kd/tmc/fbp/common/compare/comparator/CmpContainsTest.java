/*
 * Checks that TrieComparator and SubStringComparator find the same substring matches between
 * source and target values. CompareRule's extra value picks the direction: Integer 1 or any
 * non-Integer means the source contains the target, -1 means the target contains the source, and 0
 * allows either. Every check runs both comparators and reduces their results to a sorted set of
 * "src-tar" id pairs, because the two group their results differently.
 */
package kd.tmc.fbp.common.compare.comparator;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.tmc.fbp.common.compare.data.ComparePropValue;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.result.CompareUnitResult;

public class CmpContainsTest {

    /**
     * Arguments alternate between id and data. The LinkedHashSet keeps the order given, and the
     * Trie result index checked below depends on that order.
     */
    private static Set<ComparePropValue> values(Object... idAndData) {
        Set<ComparePropValue> set = new LinkedHashSet<>();
        for (int i = 0; i < idAndData.length; i += 2) {
            set.add(new ComparePropValue(idAndData[i], idAndData[i + 1]));
        }
        return set;
    }

    /** matched pairs "src-tar", the same for both comparators */
    private static Set<String> pairs(Set<ComparePropValue> src, Set<ComparePropValue> tar, Object extraVal) {
        Set<String> trie = pairs(new TrieComparator().compare(src, tar, new CompareRule(extraVal)));
        assertEquals(trie, pairs(new SubStringComparator().compare(src, tar, new CompareRule(extraVal))));
        return trie;
    }

    /**
     * Expands each result's id sets into every src-tar combination. The TreeSet sorts the pairs
     * and drops duplicates.
     */
    private static Set<String> pairs(List<CompareUnitResult> results) {
        Set<String> pairs = new TreeSet<>();
        for (CompareUnitResult result : results) {
            for (Object src : result.getSrcIdSet()) {
                for (Object tar : result.getTarIdSet()) {
                    pairs.add(src + "-" + tar);
                }
            }
        }
        return pairs;
    }

    private static Set<String> expect(String... pairs) {
        return new TreeSet<>(Arrays.asList(pairs));
    }

    @Test
    public void srcContainsTar() {
        Set<ComparePropValue> src = values("s1", "0123456789", "s2", "abcdefgh12345", "s3", "xyz");
        Set<ComparePropValue> tar = values("t1", "3456789", "t2", "5", "t3", "bc", "t4", "0", "t5", "h123", "t6", "99", "t7", "123456");
        // short values are found anywhere, not only as a prefix ("5", "bc")
        assertEquals(expect("s1-t1", "s1-t2", "s1-t4", "s1-t7", "s2-t2", "s2-t3", "s2-t5"), pairs(src, tar, 1));
        // Trie: one result per src value; SubString: one result per tar value
        List<CompareUnitResult> trie = new TrieComparator().compare(src, tar, new CompareRule(1));
        // s3 matches nothing, so only s1 and s2 yield a result.
        assertEquals(2, trie.size());
        assertEquals(new HashSet<Object>(Arrays.asList("t1", "t2", "t4", "t7")), trie.get(0).getTarIdSet());
        List<CompareUnitResult> sub = new SubStringComparator().compare(src, tar, new CompareRule(1));
        // Six targets are found in some source; only t6 "99" is found in none.
        assertEquals(6, sub.size());
    }

    @Test
    public void directions() {
        Set<ComparePropValue> src = values("s1", "bc", "s2", "5", "s3", "abcdef");
        Set<ComparePropValue> tar = values("t1", "abcdef", "t2", "12345", "t3", "cd");
        // -1: tar contains src
        assertEquals(expect("s1-t1", "s2-t2", "s3-t1"), pairs(src, tar, -1));
        // 0: both directions
        assertEquals(expect("s1-t1", "s2-t2", "s3-t1", "s3-t3"), pairs(src, tar, 0));
        // not an Integer: the default, src contains tar
        assertEquals(expect("s3-t1", "s3-t3"), pairs(src, tar, "1"));
    }

    @Test
    public void emptyNullAndNumbers() {
        Set<ComparePropValue> src = values("s1", "12345", "s2", null);
        assertEquals(Collections.emptySet(), pairs(src, values(), 1));
        assertEquals(Collections.emptySet(), pairs(src, values("t1", null), 1));
        // a null value matches nothing; numbers compare by their plain text
        src.add(new ComparePropValue("s3", new BigDecimal("9023.40")));
        // "12345" contains "234", and "9023.40" contains "23.4" but not "234". "val" is in
        // neither.
        assertEquals(expect("s1-t1", "s3-t2"), pairs(src, values("t1", new BigDecimal("234"), "t2", "23.4", "t3", "val"), 1));
    }
}
