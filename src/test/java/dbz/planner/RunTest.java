/*
 * Tests the program end to end. plan writes a fixed two-table schema and a query into a temporary
 * directory, runs Run.main with schema, query and output paths in that order, and reads the "rels"
 * array of the JSON output; other test classes reuse it. fieldNames reads column names from a
 * rel's rowType. The tests check that every rel has a row type and that the query is parsed before
 * the schema is read.
 */
package dbz.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.parser.SqlParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RunTest {
  static final String SCHEMA = "CREATE TABLE emp (id INTEGER NOT NULL, name VARCHAR(20), dept_id INTEGER);\n"
      + "CREATE TABLE dept (id INTEGER NOT NULL, title VARCHAR(20));\n";

  /** Runs the program on SCHEMA and the given query in dir and returns the "rels" of its output. */
  public static JsonNode plan(Path dir, String sql) throws Exception {
    Path schema = Files.writeString(dir.resolve("schema.sql"), SCHEMA);
    Path query = Files.writeString(dir.resolve("query.sql"), sql);
    Path out = dir.resolve("out.json");
    Run.main(new String[] {schema.toString(), query.toString(), out.toString()});
    // Jackson's get returns null if the output has no "rels" key.
    return new ObjectMapper().readTree(out.toFile()).get("rels");
  }

  static List<String> fieldNames(JsonNode rel) {
    List<String> names = new ArrayList<>();
    rel.get("rowType").get("fields").forEach(field -> names.add(field.get("name").asText()));
    return names;
  }

  @Test
  void writesThePlanWithEachRelsRowType(@TempDir Path dir) throws Exception {
    JsonNode rels = plan(dir, "SELECT e.name, d.title AS dept FROM emp e JOIN dept d ON e.dept_id = d.id "
        + "WHERE d.id > 1");
    // Two scans and a join alone are already three rels.
    assertTrue(rels.size() > 2);
    rels.forEach(rel -> assertTrue(rel.has("rowType"), rel.toString()));
    // The root rel is written last, after its inputs, so its fields are the query's output
    // columns; unquoted aliases come back upper-cased.
    assertEquals(List.of("NAME", "DEPT"), fieldNames(rels.get(rels.size() - 1)));
  }

  @Test
  void syntaxErrorFailsBeforeTheSchemaIsRead(@TempDir Path dir) throws Exception {
    Path query = Files.writeString(dir.resolve("query.sql"), "SELEC name FROM emp");
    // This file is never created, so a SqlParseException rather than a file error shows that the
    // query fails before the schema is touched.
    String missingSchema = dir.resolve("missing.sql").toString();
    assertThrows(SqlParseException.class,
        () -> Run.main(new String[] {missingSchema, query.toString(), dir.resolve("out.json").toString()}));
  }
}
