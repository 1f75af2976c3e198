/*
 * Checks that createSchema turns a two-statement DDL file into tables whose row types keep the
 * declared column types, lengths and nullability.
 */
package dbz.planner.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SchemaReaderTest {
  @Test
  void createsTheDeclaredTables(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("schema.sql"),
        "CREATE TABLE emp (id INTEGER NOT NULL, name VARCHAR(20));\nCREATE TABLE dept (title VARCHAR(30) NOT NULL);\n");
    CalciteSchema schema = SchemaReader.createSchema(file.toString());
    RelDataTypeFactory typeFactory = new JavaTypeFactoryImpl();
    // The parser upper-cases unquoted identifiers, so tables are found as EMP and DEPT and columns
    // print as ID and NAME; the final NOT NULL belongs to the record type itself.
    assertEquals("RecordType(INTEGER NOT NULL ID, VARCHAR(20) NAME) NOT NULL",
        schema.getTable("EMP", true).getTable().getRowType(typeFactory).getFullTypeString());
    assertEquals("RecordType(VARCHAR(30) NOT NULL TITLE) NOT NULL",
        schema.getTable("DEPT", true).getTable().getRowType(typeFactory).getFullTypeString());
  }
}
