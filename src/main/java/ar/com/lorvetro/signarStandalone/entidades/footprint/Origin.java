/*
 * Immutable carrier that pairs one device's identity (id, architecture and operating system) with
 * the transactions it reports; FootprintUtil.record fills it from the device.* configuration
 * properties and sends it as the body of the footprint request.
 */
package ar.com.lorvetro.signarStandalone.entidades.footprint;

import java.util.List;

public class Origin {

	private String device_id;
	private String arch;
	private String so;
	private List<Transaction> transactions;

	public Origin(String device_id, String arch, String so, List<Transaction> transactions) {
		this.device_id = device_id;
		this.arch = arch;
		this.so = so;
		this.transactions = transactions;
	}

	
	public String getDevice_id() {
		return device_id;
	}

	
	public String getArch() {
		return arch;
	}
	
	
	public String getSo() {
		return so;
	}

	
	public List<Transaction> getTransactions() {
		return transactions;
	}


	@Override
	public String toString() {
		return "Origin [device_id=" + device_id + ", arch=" + arch + ", so=" + so + ", transactions=" + transactions
				+ "]";
	}
	
}
