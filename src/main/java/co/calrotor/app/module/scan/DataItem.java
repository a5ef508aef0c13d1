/*
 * Holds one lock record read from JSON by Jackson. Each field is bound to a snake_case key through
 * @JsonProperty, and the plain getters and setters expose the fields. toString prints the fields
 * under those same key names.
 */
package co.calrotor.app.module.scan;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DataItem{

	@JsonProperty("lock_name")
	private String lockName;

	@JsonProperty("mac_address")
	private String macAddress;

	/**
	 * Typed as Object, so whatever JSON value arrives is kept as Jackson maps it, with no
	 * conversion to a fixed type.
	 */
	@JsonProperty("employee_id")
	private Object employeeId;

	@JsonProperty("name")
	private String name;

	@JsonProperty("description")
	private String description;

	@JsonProperty("client")
	private String client;

	@JsonProperty("location")
	private String location;

	@JsonProperty("email")
	private String email;

	@JsonProperty("lock_id")
	private String lockId;

	/**
	 * A primitive int, so when the key is absent it stays 0, and a missing status cannot be told
	 * apart from an explicit 0.
	 */
	@JsonProperty("status")
	private int status;

	public void setLockName(String lockName){
		this.lockName = lockName;
	}

	public String getLockName(){
		return lockName;
	}

	public void setMacAddress(String macAddress){
		this.macAddress = macAddress;
	}

	public String getMacAddress(){
		return macAddress;
	}

	public void setEmployeeId(Object employeeId){
		this.employeeId = employeeId;
	}

	public Object getEmployeeId(){
		return employeeId;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public void setDescription(String description){
		this.description = description;
	}

	public String getDescription(){
		return description;
	}

	public void setClient(String client){
		this.client = client;
	}

	public String getClient(){
		return client;
	}

	public void setLocation(String location){
		this.location = location;
	}

	public String getLocation(){
		return location;
	}

	public void setEmail(String email){
		this.email = email;
	}

	public String getEmail(){
		return email;
	}

	public void setLockId(String lockId){
		this.lockId = lockId;
	}

	public String getLockId(){
		return lockId;
	}

	public void setStatus(int status){
		this.status = status;
	}

	public int getStatus(){
		return status;
	}

	@Override
 	public String toString(){
		// Labels use the JSON key names, not the field names. Every value, the int status
		// included, is wrapped in single quotes, and null fields print as null.
		return 
			"DataItem{" + 
			",lock_name = '" + lockName + '\'' + 
			",mac_address = '" + macAddress + '\'' + 
			",employee_id = '" + employeeId + '\'' + 
			",name = '" + name + '\'' + 
			",description = '" + description + '\'' + 
			",client = '" + client + '\'' + 
			",location = '" + location + '\'' + 
			",email = '" + email + '\'' + 
			",lock_id = '" + lockId + '\'' +
			",status = '" + status + '\'' +
			"}";
		}
}
