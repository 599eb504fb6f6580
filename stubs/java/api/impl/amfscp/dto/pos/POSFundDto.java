package api.impl.amfscp.dto.pos;

import java.io.Serializable;

/**
 * Stand-in for the maker's POS fund: a fund code and its allocation in percent.
 */
public class POSFundDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fundCode;
	private final String allocation;

	public POSFundDto(String fundCode, String allocation) {
		this.fundCode = fundCode;
		this.allocation = allocation;
	}

	@Override
	public String toString() {
		return fundCode + "=" + allocation;
	}

}
