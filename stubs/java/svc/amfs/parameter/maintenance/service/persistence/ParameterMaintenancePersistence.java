package svc.amfs.parameter.maintenance.service.persistence;

/**
 * Stand-in for the maker's parameter persistence; its class loader is the one dynamic queries of
 * parameters are made with.
 */
public interface ParameterMaintenancePersistence {
}
