/*
 * Exposes one ready-built aggregate-over-cross-join rule from its default configuration.
 */
package rules;

public class DbzRules {
  public static final GroupCrossRemoveRule DBZ_GROUP_CROSS_RULE =
      GroupCrossRemoveRule.Config.DEFAULT.toRule();
}
