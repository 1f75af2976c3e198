/*
 * Extends Calcite's JSON plan writer so that every rel entry also carries its output row type, by
 * adding one attribute before the parent writes the entry.
 */
package dbz.planner.output;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.externalize.RelJsonWriter;
import org.apache.calcite.util.Pair;

/**
 * Writes a plan as JSON, like RelJsonWriter, with each rel's output row type under "rowType".
 */
public class DetailedJsonWriter extends RelJsonWriter {
  @Override
  protected void explain_(RelNode rel, List<Pair<String, Object>> values) {
    // The incoming list is copied rather than changed.
    List<Pair<String, Object>> detailedValues = new ArrayList<>(values);
    detailedValues.add(Pair.of("rowType", rel.getRowType()));
    super.explain_(rel, detailedValues);
  }
}
