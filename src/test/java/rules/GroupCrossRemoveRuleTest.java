/*
 * Runs grouped queries over comma joins through the whole planning pipeline and compares each
 * rel's operator, table or group, and inputs with the expected plan. Where every group key comes
 * from one side and the other side is a one-row count, the join and the count disappear, leaving
 * one scan and one aggregate. Otherwise the join stays.
 */
package rules;

import static dbz.planner.RunTest.plan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rule inside the program's pipeline, on comma joins of emp (3 columns), dept (2 columns) and
 * one-row counts.
 */
public class GroupCrossRemoveRuleTest {
  /** Each rel as "relOp table-or-group <- input ids". */
  private static List<String> describe(JsonNode rels) {
    List<String> described = new ArrayList<>();
    for (JsonNode rel : rels) {
      // Only scans carry "table" and only aggregates carry "group"; for other rels detail is null
      // and prints as "null".
      JsonNode detail = rel.has("table") ? rel.get("table") : rel.get("group");
      described.add(rel.get("relOp").asText() + " " + detail + " <- " + rel.get("inputs"));
    }
    return described;
  }

  @Test
  void leftKeysOnlyGroupTheLeftTable(@TempDir Path dir) throws Exception {
    // The aggregate's inputs are null because its input is the rel written just before it; group
    // [1] is emp's name column.
    assertEquals(List.of("LogicalTableScan [\"EMP\"] <- []", "LogicalAggregate [1] <- null"),
        describe(plan(dir,
            "SELECT e.name FROM emp e, (SELECT COUNT(*) AS n FROM dept) d GROUP BY e.name")));
  }

  @Test
  void rightKeysOnlyGroupTheRightTableWithShiftedKeys(@TempDir Path dir) throws Exception {
    // In the join, title is column 2, after the count's single column n and dept's id; on dept
    // alone it is 2 - 1 = 1.
    assertEquals(List.of("LogicalTableScan [\"DEPT\"] <- []", "LogicalAggregate [1] <- null"),
        describe(plan(dir,
            "SELECT d.title FROM (SELECT COUNT(*) AS n FROM emp) e, dept d GROUP BY d.title")));
  }

  @Test
  void keysFromBothSidesKeepTheJoin(@TempDir Path dir) throws Exception {
    // In the join, emp's name stays column 1, and dept's title is emp's 3 columns plus 1 = 4.
    assertEquals(List.of("LogicalTableScan [\"EMP\"] <- []", "LogicalTableScan [\"DEPT\"] <- []",
        "LogicalJoin null <- [\"0\",\"1\"]", "LogicalAggregate [1,4] <- null"),
        describe(plan(dir, "SELECT e.name, d.title FROM emp e, dept d GROUP BY e.name, d.title")));
  }

  @Test
  void keepsTheJoinWhereDroppingItCouldChangeTheRows(@TempDir Path dir) throws Exception {
    // dept may be empty; an outer join keeps a null key when dept is empty; a rollup adds a grand
    // total row.
    for (String sql : List.of("SELECT e.name FROM emp e, dept d GROUP BY e.name",
        "SELECT d.title FROM (SELECT COUNT(*) AS n FROM emp) e LEFT JOIN dept d ON TRUE "
            + "GROUP BY d.title",
        "SELECT e.name FROM emp e, (SELECT COUNT(*) AS n FROM dept) d GROUP BY ROLLUP(e.name)")) {
      // Each query must still contain a join somewhere in its plan.
      assertTrue(describe(plan(dir, sql)).stream().anyMatch(rel -> rel.startsWith("LogicalJoin")),
          sql);
    }
  }
}
