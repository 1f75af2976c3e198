package rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.rules.TransformationRule;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Matches an aggregate without aggregate calls on top of a cross join ("true join").
 * If all grouping keys come from one side of the join and the other side holds at least
 * one row, the join is dropped and the aggregate is applied to that side only.
 **/
@Value.Enclosing
public class GroupCrossRemoveRule extends RelRule<GroupCrossRemoveRule.Config>
    implements TransformationRule {
  /**
   * Rule configuration.
   */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    Config DEFAULT = ImmutableGroupCrossRemoveRule.Config.builder().build()
        .withOperandFor();

    @Override
    default GroupCrossRemoveRule toRule() {
      return new GroupCrossRemoveRule(this);
    }

    default Config withOperandFor() {
      // Matches only an aggregate with no aggregate calls and one grouping set whose single input
      // is an inner join with an always-true condition.
      return withOperandSupplier(b0 ->
          b0.operand(LogicalAggregate.class)
              .predicate(agg -> agg.getAggCallList().isEmpty()
                  && agg.getGroupType() == Aggregate.Group.SIMPLE)
              .oneInput(b1 ->
                  b1.operand(LogicalJoin.class)
                      .predicate(join -> join.getCondition().isAlwaysTrue()
                          && join.getJoinType() == JoinRelType.INNER)
                      .anyInputs()))
          .as(Config.class);
    }
  }

  /**
   * Creates a GroupCrossRemoveRule.
   */
  protected GroupCrossRemoveRule(Config config) {
    super(config);
  }

  /**
   * Performs the operation upon match.
   */
  @Override
  public void onMatch(RelOptRuleCall call) {
    System.out.println("OnMatch was called!");
    LogicalAggregate aggregate = call.rel(0);
    System.out.println("Aggregate cast was successful!");
    LogicalJoin join = call.rel(1);
    System.out.println("Join cast was successful!");
    RelNode left = join.getLeft();
    RelNode right = join.getRight();
    int nrLeftFields = left.getRowType().getFieldCount();
    int nrRightFields = right.getRowType().getFieldCount();
    int nrOutFields = join.getRowType().getFieldCount();
    // Join output fields are the left fields followed by the right ones. With 3 left and 2 right
    // fields, index 4 is right field 1.
    assert (nrLeftFields + nrRightFields) == nrOutFields;
    boolean groupFrom[] = new boolean[2];
    Arrays.fill(groupFrom, false);
    // An empty group set leaves both flags false, so the rewrite below groups the right input with
    // no keys.
    for (final int group : aggregate.getGroupSet()) {
      if (group < nrLeftFields) {
        groupFrom[0] = true;
      }
      else {
        groupFrom[1] = true;
      }
    }
    if (groupFrom[0] && groupFrom[1]) {
      // Keys from both sides need both inputs, so the aggregate is kept as it is.
      call.transformTo(aggregate);
      return;
    }
    else {
      List<Integer> newGroupList = new ArrayList<>();
      for (final int group : aggregate.getGroupSet()) {
        // Right-side keys shift down by the left field count. With 3 left fields, key 4 becomes 1.
        int newGroup = groupFrom[0] ? group : group - nrLeftFields;
        newGroupList.add(newGroup);
      }
      ImmutableBitSet newGroupSet = ImmutableBitSet.of(newGroupList);
      RelNode aggOperand = groupFrom[0] ? left : right;
      // An empty dropped side makes the join, and so the query, return no rows; an empty group set
      // returns one row either way.
      Double droppedMinRows = call.getMetadataQuery().getMinRowCount(groupFrom[0] ? right : left);
      if (!aggregate.getGroupSet().isEmpty() && (droppedMinRows == null || droppedMinRows < 1)) {
        return;
      }
      // The copy keeps one grouping set equal to the new keys and no aggregate calls.
      final LogicalAggregate newAgg = aggregate.copy(aggregate.getTraitSet(), aggOperand, newGroupSet,
          Collections.singletonList(newGroupSet), Collections.emptyList());
      call.transformTo(newAgg);
      return;
    }
  }
}
