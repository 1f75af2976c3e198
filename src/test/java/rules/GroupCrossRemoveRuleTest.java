package rules;

import static dbz.planner.RunTest.plan;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rule inside the program's pipeline, on a comma join of emp (3 columns) and dept (2 columns). */
public class GroupCrossRemoveRuleTest {
  /** Each rel as "relOp table-or-group <- input ids". */
  private static List<String> describe(JsonNode rels) {
    List<String> described = new ArrayList<>();
    for (JsonNode rel : rels) {
      JsonNode detail = rel.has("table") ? rel.get("table") : rel.get("group");
      described.add(rel.get("relOp").asText() + " " + detail + " <- " + rel.get("inputs"));
    }
    return described;
  }

  @Test
  void leftKeysOnlyGroupTheLeftTable(@TempDir Path dir) throws Exception {
    assertEquals(List.of("LogicalTableScan [\"EMP\"] <- []", "LogicalAggregate [1] <- null"),
        describe(plan(dir, "SELECT e.name FROM emp e, dept d GROUP BY e.name")));
  }

  @Test
  void rightKeysOnlyGroupTheRightTableWithShiftedKeys(@TempDir Path dir) throws Exception {
    assertEquals(List.of("LogicalTableScan [\"DEPT\"] <- []", "LogicalAggregate [1] <- null"),
        describe(plan(dir, "SELECT d.title FROM emp e, dept d GROUP BY d.title")));
  }

  @Test
  void keysFromBothSidesKeepTheJoin(@TempDir Path dir) throws Exception {
    assertEquals(List.of("LogicalTableScan [\"EMP\"] <- []", "LogicalTableScan [\"DEPT\"] <- []",
        "LogicalJoin null <- [\"0\",\"1\"]", "LogicalAggregate [1,4] <- null"),
        describe(plan(dir, "SELECT e.name, d.title FROM emp e, dept d GROUP BY e.name, d.title")));
  }
}
