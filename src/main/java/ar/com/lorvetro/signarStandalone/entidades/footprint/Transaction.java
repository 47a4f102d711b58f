/*
 * Immutable record of one signing event: the template identifier, how many documents were signed
 * and when. FootprintUtil.record builds exactly one per call, passing the current time in epoch
 * seconds, and wraps it in an Origin.
 */
package ar.com.lorvetro.signarStandalone.entidades.footprint;

public class Transaction {
	
	private String template_id;
	private Integer docs_firmados;
	private Long fecha_firma;
	
	
	public Transaction(String template_id, Integer docs_firmados, Long fecha_firma) {
		this.template_id = template_id;
		this.docs_firmados = docs_firmados;
		this.fecha_firma = fecha_firma;
	}

	
	public String getTemplate_id() {
		return template_id;
	}


	public Integer getDocs_firmados() {
		return docs_firmados;
	}


	public Long getFecha_firma() {
		return fecha_firma;
	}


	@Override
	public String toString() {
		return "Transaction [template_id=" + template_id + ", docs_firmados=" + docs_firmados + ", fecha_firma="
				+ fecha_firma + "]";
	}
	
	

}
