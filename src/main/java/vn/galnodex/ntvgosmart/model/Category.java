/*
 * Holds a category's name and code, both set in the constructor and only read afterwards.
 */
package vn.galnodex.ntvgosmart.model;

public class Category {
	private String name;
	private String code;

	public Category(String name, String code){
		this.name=name;
		this.code=code;
	}

	public String getName(){
		return name;
	}
	public String getCode(){
		return code;
	}

}
