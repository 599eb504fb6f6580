package svc.amfscp.pos.switching.service;

import com.liferay.portal.kernel.exception.NoSuchModelException;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

/**
 * The rows of one model, kept by primary key for the life of the portal process.
 */
class ModelStore<T> {

	private final Map<Long, T> rows = new TreeMap<>();
	private final ToLongFunction<T> primaryKey;
	private final String modelName;

	ModelStore(String modelName, ToLongFunction<T> primaryKey) {
		this.modelName = modelName;
		this.primaryKey = primaryKey;
	}

	synchronized T get(long id) throws NoSuchModelException {
		T row = rows.get(id);
		if (row == null) {
			throw new NoSuchModelException("No " + modelName + " exists with the primary key " + id);
		}
		return row;
	}

	synchronized T update(T row) {
		rows.put(primaryKey.applyAsLong(row), row);
		return row;
	}

	synchronized T delete(long id) throws NoSuchModelException {
		T row = get(id);
		rows.remove(id);
		return row;
	}

	synchronized List<T> find(Predicate<T> filter) {
		return rows.values().stream().filter(filter).collect(Collectors.toList());
	}

}
