/*
 * Turns a DDL file into a Calcite schema by running each statement on a new in-memory Calcite
 * connection and returning that connection's root schema, which then holds the created tables.
 */
package dbz.planner.ddl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.Driver;
import org.apache.calcite.server.ServerDdlExecutor;

/**
 * Reads a schema file of SQL DDL (CREATE TABLE statements separated by ';') into a Calcite schema,
 * letting Calcite's own DDL support create the tables.
 */
public class SchemaReader {
  public static CalciteSchema createSchema(String schemaPath) throws Exception {
    String ddl = new String(Files.readAllBytes(Paths.get(schemaPath)), StandardCharsets.UTF_8);

    Properties info = new Properties();
    // The default Calcite parser rejects CREATE TABLE, so the server DDL parser factory is named
    // here; the part after '#' names the factory's static field.
    info.setProperty(CalciteConnectionProperty.PARSER_FACTORY.camelName(),
        ServerDdlExecutor.class.getName() + "#PARSER_FACTORY");
    Connection connection = new Driver().connect("jdbc:calcite:", info);
    try (Statement statement = connection.createStatement()) {
      // Splitting on ';' yields one statement per piece, and each statement adds its table to the
      // root schema.
      for (String sql : ddl.split(";")) {
        // Text after the last ';' may be blank.
        if (!sql.isBlank()) {
          statement.execute(sql);
        }
      }
    }
    // Wrapping the root schema as a CalciteSchema lets callers look tables up by name.
    return CalciteSchema.from(connection.unwrap(CalciteConnection.class).getRootSchema());
  }
}
