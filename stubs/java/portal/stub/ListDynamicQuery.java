/*
 * Filters and sorts rows held in memory through reflective getters; whoever holds the rows calls
 * evaluate instead of list.
 */
package portal.stub;

import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.Projection;
import com.liferay.portal.kernel.dao.orm.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the portal's dynamic query, evaluated over rows held in memory by the stand-in
 * services: property restrictions (equal) and orders (ascending or descending) on the rows'
 * getters.
 */
public class ListDynamicQuery implements DynamicQuery {

	private final List<Predicate<Object>> criteria = new ArrayList<>();
	private final List<Comparator<Object>> orders = new ArrayList<>();
	private int start = -1;
	private int end = -1;

	public <T> List<T> evaluate(Collection<T> rows) {
		List<T> list = rows.stream().filter(x -> criteria.stream().allMatch(c -> c.test(x))).collect(Collectors.toList());
		orders.forEach(o -> list.sort((Comparator<? super T>) o));
		return (start < 0 || end < 0) ? list : list.subList(Math.min(start, list.size()), Math.min(end, list.size()));
	}

	@Override
	public DynamicQuery add(Criterion criterion) {
		criteria.add((Predicate<Object>) criterion);
		return this;
	}

	@Override
	public DynamicQuery addOrder(Order order) {
		orders.add(0, (Comparator<Object>) order);
		return this;
	}

	@Override
	public void compile(Session session) {
	}

	@Override
	public List list() {
		// Unlike Liferay's dynamic query, which runs against the database, list always throws;
		// rows come only through evaluate.
		throw new UnsupportedOperationException("evaluated by the service that holds the rows");
	}

	@Override
	public List list(boolean unmodifiable) {
		return list();
	}

	@Override
	public void setLimit(int start, int end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public DynamicQuery setProjection(Projection projection) {
		// Projections are refused, where Liferay's dynamic query supports them.
		throw new UnsupportedOperationException("projections");
	}

	@Override
	public DynamicQuery setProjection(Projection projection, boolean useColumnAlias) {
		return setProjection(projection);
	}

	static Object property(Object row, String name) {
		try {
			return row.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(row);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no property " + name + " on " + row.getClass().getName(), e);
		}
	}

	/**
	 * The restriction "property equals value"; numbers are compared by their long value.
	 */
	public static class Eq implements Criterion, Predicate<Object> {

		private final String property;
		private final Object value;

		public Eq(String property, Object value) {
			this.property = property;
			this.value = value;
		}

		@Override
		public boolean test(Object row) {
			Object actual = property(row, property);
			if (actual instanceof Number && value instanceof Number) {
				return ((Number) actual).longValue() == ((Number) value).longValue();
			}
			return Objects.equals(actual, value);
		}

	}

	/**
	 * The order by a property, ascending or descending.
	 */
	public static class By implements Order, Comparator<Object> {

		private final String property;
		private final boolean ascending;

		public By(String property, boolean ascending) {
			this.property = property;
			this.ascending = ascending;
		}

		@Override
		@SuppressWarnings({"rawtypes", "unchecked"})
		public int compare(Object a, Object b) {
			int c = ((Comparable) property(a, property)).compareTo(property(b, property));
			return ascending ? c : -c;
		}

	}

}
