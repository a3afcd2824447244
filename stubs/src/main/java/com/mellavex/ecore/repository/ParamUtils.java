// Stand-in for the platform's condition-to-ORM helpers.
package com.mellavex.ecore.repository;

import java.util.ArrayList;
import java.util.List;

import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.util.exp.Expression;

public class ParamUtils {
	/** The ANDed ORM condition over the conditions whose property the entity has; null when there is none. */
	public static Expression getORMWhereExpression(ConditionParams params, EntityInfo<?> info) {
		StringBuilder sb = new StringBuilder();
		for (Condition c : usable(params, info)) {
			String p = info.getPropertyIgoreCase(c.getProperty()).getName();
			sb.append(sb.length() > 0 ? " and " : "");
			switch (c.getOperator()) {
			case Condition.GE:
				sb.append(p).append(">=?");
				break;
			case Condition.LE:
				sb.append(p).append("<=?");
				break;
			case Condition.IN:
				sb.append(p).append(" in (").append("?, ".repeat(values(c).size()).replaceAll(", $", "")).append(')');
				break;
			default:
				sb.append(p).append("=?");
			}
		}
		return sb.length() == 0 ? null : new Expression(sb.toString());
	}

	/** The values bound to getORMWhereExpression's placeholders, in order. */
	public static Object[] getDBParams(ConditionParams params, EntityInfo<?> info) {
		List<Object> l = new ArrayList<>();
		for (Condition c : usable(params, info))
			l.addAll(values(c));
		return l.toArray();
	}

	private static List<Condition> usable(ConditionParams params, EntityInfo<?> info) {
		List<Condition> l = new ArrayList<>();
		if (params != null)
			for (Condition c : params.getConditions())
				if (c.getProperty() != null && info.getPropertyIgoreCase(c.getProperty()) != null
						&& (c.getOperator() != Condition.IN || !values(c).isEmpty()))
					l.add(c);
		return l;
	}

	private static List<Object> values(Condition c) {
		List<Object> l = new ArrayList<>();
		if (c.getOperator() != Condition.IN)
			l.add(c.getValue());
		else if (c.getValue() instanceof Object[])
			for (Object o : (Object[]) c.getValue())
				l.add(o);
		else if (c.getValue() instanceof Iterable)
			for (Object o : (Iterable<?>) c.getValue())
				l.add(o);
		else if (c.getValue() != null)
			l.add(c.getValue());
		return l;
	}
}
