/*
 * Reads a schema path, a query file and an output path from the command line, then turns the SQL
 * into an optimized logical plan. The query is parsed, validated against the schema that
 * SchemaReader builds, and converted into a relational tree. A heuristic planner rewrites the tree
 * with a fixed rule set, the tree is decorrelated, and then the same planner rewrites it again.
 * The final plan is written to the output file as JSON through DetailedJsonWriter.
 */
package dbz.planner;

import dbz.planner.ddl.SchemaReader;
import dbz.planner.output.DetailedJsonWriter;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.sql2rel.StandardConvertletTable;
import org.apache.calcite.tools.RelBuilder;

import rules.DbzRules;

public class Run {
  /**
   * Returns null for every view expansion request, so the converter gets no expanded view plan
   * from it.
   */
  private static final RelOptTable.ViewExpander NOOP_EXPANDER = (type, query, schema, path) -> null;

  public static void main(String[] args) throws Exception {
    // Exactly three arguments are required; with any other count the program exits with -1 before
    // it reads any file.
    if (args.length != 3) {
      System.out.println("Specify path to schema, query, and output files");
      System.exit(-1);
    }

    String schemaPath = args[0];
    String queryPath = args[1];
    String outPath = args[2];

    // The whole file is read as UTF-8, and parseQuery below parses it as a single query.
    String sql = new String(Files.readAllBytes(Paths.get(queryPath)), StandardCharsets.UTF_8);
    System.out.println("Read SQL: " + sql);

    SqlParser sqlParser = SqlParser.create(sql);
    SqlNode sqlNode = sqlParser.parseQuery();
    System.out.println("SqlNode: " + sqlNode.toString());

    CalciteSchema schema = SchemaReader.createSchema(schemaPath);

    RelDataTypeSystem typeSystem = PostgresqlSqlDialect.POSTGRESQL_TYPE_SYSTEM;
    RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(typeSystem);
    // Turning case sensitivity off lets table and column names in the query match the schema
    // regardless of letter case.
    CalciteConnectionConfig readerConfig = CalciteConnectionConfig.DEFAULT
        .set(CalciteConnectionProperty.CASE_SENSITIVE, "false");
    // The empty default schema path means that names in the query are resolved from the root of
    // the schema.
    CalciteCatalogReader catalogReader = new CalciteCatalogReader(schema, Collections.emptyList(), typeFactory,
        readerConfig);

    SqlValidator sqlValidator = SqlValidatorUtil.newValidator(SqlStdOperatorTable.instance(),
        catalogReader, typeFactory, SqlValidator.Config.DEFAULT);
    // Validation must happen before conversion, because the converter takes its types and name
    // scopes from this validator.
    SqlNode validatedNode = sqlValidator.validate(sqlNode);
    System.out.println("Validated AST: " + validatedNode);

    HepProgramBuilder programBuilder = new HepProgramBuilder();
    List<RelOptRule> rules = new ArrayList<>();
    rules.add(CoreRules.FILTER_AGGREGATE_TRANSPOSE);
    rules.add(CoreRules.FILTER_PROJECT_TRANSPOSE);

    /*
     * Following rules are for join optimization
     */
    rules.add(CoreRules.FILTER_INTO_JOIN);
    rules.add(CoreRules.JOIN_CONDITION_PUSH);
    rules.add(CoreRules.JOIN_PUSH_EXPRESSIONS);
    rules.add(CoreRules.JOIN_PUSH_TRANSITIVE_PREDICATES);
    rules.add(CoreRules.PROJECT_JOIN_TRANSPOSE);

    rules.add(CoreRules.PROJECT_MERGE);
    rules.add(CoreRules.AGGREGATE_PROJECT_MERGE);

    rules.add(CoreRules.PROJECT_AGGREGATE_MERGE);
    rules.add(CoreRules.AGGREGATE_JOIN_JOIN_REMOVE);
    rules.add(CoreRules.AGGREGATE_JOIN_REMOVE);

    /*
     * Own rules
     */
    rules.add(DbzRules.DBZ_GROUP_CROSS_RULE);

    // Adding the rules as one collection lets the hep planner try all of them together until none
    // of them fires.
    programBuilder.addRuleCollection(rules);
    HepProgram program = programBuilder.build();
    RelOptPlanner planner = new HepPlanner(program);
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    RelOptCluster cluster = RelOptCluster.create(planner, new RexBuilder(typeFactory));

    /*
     * Convert SqlNode to logical intermediate RelNode.
     */
    SqlToRelConverter sqlToRelConverter = new SqlToRelConverter(NOOP_EXPANDER, sqlValidator,
        catalogReader, cluster, StandardConvertletTable.INSTANCE, SqlToRelConverter.config());
    // The node is already validated, so it is not validated again; true marks it as the top-level
    // query, and .rel keeps only the relational tree from the returned root.
    RelNode logicalPlan = sqlToRelConverter.convertQuery(validatedNode, false, true).rel;

    planner.setRoot(logicalPlan);
    // This is the first rewrite pass, run on the tree straight out of conversion.
    logicalPlan = planner.findBestExp();

    RelBuilder relBuilder = RelFactories.LOGICAL_BUILDER.create(cluster, null);
    // Decorrelation rewrites correlated subqueries into joins and aggregates, which the same rules
    // may then simplify in the second pass below.
    logicalPlan = RelDecorrelator.decorrelateQuery(logicalPlan, relBuilder);

    planner.setRoot(logicalPlan);
    logicalPlan = planner.findBestExp();

    /*
     * Dump logical plan to json
     */
    DetailedJsonWriter jsonWriter = new DetailedJsonWriter();
    // explain walks the plan tree and passes each node's attributes to the JSON writer.
    logicalPlan.explain(jsonWriter);
    String jsonPlan = jsonWriter.asString();

    // Passing false overwrites any existing output file instead of appending to it.
    FileWriter fileWriter = new FileWriter(outPath, false);
    fileWriter.write(jsonPlan);
    fileWriter.close();
  }

}
