/*
 * Builds a SQL selection string in one buffer, joining pieces in the order the methods are called;
 * toString returns the text.
 */
package android.database;

public class Selections {
	private StringBuffer mBuffer = new StringBuffer();
	
	public Selections(){
	}
	
	public Selections(String exp){
		if(exp != null){
			mBuffer.append(exp);
		}
	}
	
	public void and(){
		mBuffer.append(" AND ");
	}
	
	/**
	 * Parenthesises everything built so far, keeping precedence: "a=1 OR b=2" plus and("c=3")
	 * becomes "(a=1 OR b=2) AND (c=3)".
	 */
	public void and(Object exp){
		StringBuffer buf = new StringBuffer();
		buf.append('(').append(mBuffer.toString()).append(") AND (").append(exp).append(')');
		mBuffer = buf;
	}
	
	public void append(Object exp){
		mBuffer.append(exp);
	}
	
	public void like(String column, String value){
		mBuffer.append(column);
		mBuffer.append(" like '");
		mBuffer.append(escape(value));
		mBuffer.append("'");
	}
	
	public void or(){
		mBuffer.append(" OR ");
	}
	
	/**
	 * Returns this so calls chain. When isString is false the value is appended unquoted, e.g.
	 * same("id", 5, false) gives id=5.
	 */
	public Selections same(String column, Object value, boolean isString){
		mBuffer.append(column);
		if(isString){
			mBuffer.append("='");
			mBuffer.append(escape(value));
			mBuffer.append("'");
		}
		else {
			mBuffer.append("=");
			mBuffer.append(value);
		}
		return this;
	}
	
	// Doubles single quotes so a value cannot end the SQL string literal.
	private static String escape(Object value){
		return String.valueOf(value).replace("'", "''");
	}
	
	@Override
	public String toString(){		return mBuffer.toString();
	}
}
