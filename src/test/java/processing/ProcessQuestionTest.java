/*
 * Tests ProcessQuestion without a server. buildCondition parses one rule line into a Condition,
 * getAnswer picks among the Conditions listed under a field name, and satisfy checks a Condition's
 * current and history premises against a request-style map and a chat-history map.
 */
package processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import entity.Condition;

/** The rule parsing and matching that every answer rests on. */
public class ProcessQuestionTest {
    private final ProcessQuestion proq = new ProcessQuestion();

    private static Condition rule(String line) {
        return ProcessQuestion.buildCondition(new Condition(), line);
    }

    /**
     * Mimics request parameters: each name maps to a one-element array holding its value, which
     * may be empty.
     */
    private static Map<String, String[]> current(String... pairs) {
        Map<String, String[]> map = new HashMap<>();
        for (String pair : pairs) {
            String[] nv = pair.split("=", 2);
            map.put(nv[0], new String[]{nv[1]});
        }
        return map;
    }

    @Test
    public void buildConditionParsesEveryPart() {
        // "x++y" yields just {x, y}, "null" stands for the empty value, and indexName is the first
        // current premise's field, the key the getAnswer table is looked up by.
        Condition c = rule("a=x++y,b=null|c=z|match|=>|Hi {a-1}|nextStep=s2");
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), c.currentPremise.get("a"));
        assertEquals(new HashSet<>(Arrays.asList("")), c.currentPremise.get("b"));
        assertEquals(new HashSet<>(Arrays.asList("z")), c.historyPremise.get("c"));
        assertEquals("match", c.feature);
        assertEquals("Hi {a-1}", c.Answer);
        assertEquals("s2", c.nextStep);
        assertEquals(3, c.priority);
        assertEquals("a", c.indexName);
        try {
            rule("a=x|c=z|match|=>|Hi");
            fail("a line without its next step must throw");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void getAnswerPicksHighestPriorityWhateverTheOrder() throws Exception {
        Condition loose = rule("a=x||match|=>|loose|nextStep=1");
        Condition strict = rule("a=x,b=y||match|=>|strict|nextStep=2");
        Map<String, String[]> cur = current("a=x", "b=y");
        // Both list orders give the strict rule, so the choice comes from priority, not position.
        for (List<Condition> order : Arrays.asList(Arrays.asList(loose, strict), Arrays.asList(strict, loose))) {
            HashMap<String, List<Condition>> table = new HashMap<>();
            table.put("a", order);
            assertSame(strict, proq.getAnswer(cur, new HashMap<String, String>(), table));
        }
        HashMap<String, List<Condition>> table = new HashMap<>();
        // A null premise matches the empty value that current("a=") supplies.
        table.put("a", Arrays.asList(rule("a=null||match|=>|empty|nextStep=e")));
        assertEquals(0, proq.getAnswer(current("a="), new HashMap<String, String>(), table).priority);
    }

    @Test
    public void satisfyChecksPremisesOnlyForMatchRules() {
        // A post rule passes whatever the current values are, even with null history.
        assertTrue(proq.satisfy(current("a=other"), null, rule("a=x|h=y|post(localhost:1/api)|=>|t|nextStep=s")));
        Condition withHistory = rule("a=x|h=y|match|=>|t|nextStep=s");
        Map<String, String> history = new HashMap<>();
        history.put("h", "y");
        assertTrue(proq.satisfy(current("a=x"), history, withHistory));
        assertFalse(proq.satisfy(current("a=other"), history, withHistory));
        // A history premise fails with null history just as with empty history.
        assertFalse(proq.satisfy(current("a=x"), null, withHistory));
        assertFalse(proq.satisfy(current("a=x"), new HashMap<String, String>(), withHistory));
    }
}
