package api.impl.amfscp.enums;

/**
 * Stand-in for the maker's POS transactions: work type, switch flag and transaction code of each.
 */
public enum POSTransactionEnum {
	SWITCHING("SWT", "S", "POS-SW"), REDIRECTION("RDR", "R", "POS-RD"), SWITCHING_REDIRECTION("SWR", "B", "POS-SR");

	private final String workType;
	private final String flagSwitch;
	private final String transactionCode;

	POSTransactionEnum(String workType, String flagSwitch, String transactionCode) {
		this.workType = workType;
		this.flagSwitch = flagSwitch;
		this.transactionCode = transactionCode;
	}

	public String getWorkType() {
		return workType;
	}

	public String getFlagSwitch() {
		return flagSwitch;
	}

	public String getTransactionCode() {
		return transactionCode;
	}
}
