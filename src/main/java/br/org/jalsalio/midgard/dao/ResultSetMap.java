/*
 * Copies a JDBC ResultSet into memory as a list of rows, each a HashMap keyed by upper-cased
 * column label, plus a list of column descriptors holding name, display size and SQL type. A
 * cursor index starting at -1 walks the rows. next or first must move it onto a row before any
 * getter or put, since every accessor reads lines.get(pointer). The typed getters convert whatever
 * object a row holds into the requested Java type. orderBy sorts the rows in place by a list of
 * field names, and can also sort nested maps stored under "subResultSetMap".
 */
package br.org.jalsalio.midgard.dao;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class ResultSetMap  {

	/**
	 * Rows in cursor order. Keys written by mapLines and put are upper-case, so lookups through
	 * toUpperCase match whatever case the caller uses.
	 */
	private ArrayList<HashMap<String, Object>> lines;	
	private ArrayList<HashMap<String,Object>> columns;
	/**
	 * Index of the current row. -1 means before the first row, so accessors fail, with the error
	 * caught, until next or first is called.
	 */
	private int pointer;	
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;	

	public ResultSetMap() {
		this.lines = new ArrayList<HashMap<String,Object>>();
		this.pointer = -1;
	}

	/**
	 * Columns are mapped before rows. After mapLines the ResultSet has been read to the end and,
	 * unless it is forward-only, rewound.
	 */
	public ResultSetMap(ResultSet rs)  {
		this.lines = new ArrayList<HashMap<String,Object>>();
		this.columns = new ArrayList<HashMap<String,Object>>();
		this.mapColumns(rs);
		this.mapLines(rs);
		this.pointer = -1;
	}

	/**
	 * Advances only while a further row exists. With 3 rows, successive calls move pointer from -1
	 * to 0, 1 and 2, and the fourth call returns false with pointer still at 2.
	 */
	public boolean next() {
		try{ 
			if(pointer+1 >= this.lines.size())
				return false;
			this.pointer++;
			return true;
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return false;			
		}
	}
	
	public void beforeFirst(){	
		try{ 
			this.pointer = -1;		
		}
		catch(Exception e){
			e.printStackTrace(System.out);		
		}
	}

	/**
	 * Same test as next, without moving the cursor.
	 */
	public boolean hasMore(){
		try{ 
			if(this.pointer + 1 < this.size())
				return true;
			return false;
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return false;			
		}
	}
	
	/**
	 * Sets pointer to 0 even when there are no rows, so a getter called afterwards on an empty map
	 * hits an out-of-range index and returns its fallback.
	 */
	public boolean first(){
		try{ 
			this.pointer = 0;
			return true;
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return false;			
		}
	}
	
	public int size(){ 		
		return this.lines.size(); 
	}

	/**
	 * Trims and upper-cases the key so it lines up with keys written by mapLines. Errors, such as
	 * having no current row, are only printed.
	 */
	public void put(String field, Object value)  { 
		try{ 
			this.lines.get(pointer).put(field.trim().toUpperCase(), value); 
		}
		catch(Exception e){ 
			e.printStackTrace(System.out);		
		}	
	}

	/**
	 * The map is stored as given, so its keys must already be upper-case for the getters to find
	 * them.
	 */
	public void addRegister(HashMap<String, Object> register){ 
		this.lines.add(register);
	}

	/**
	 * Picks a rendering by stored type: timestamps and dates as dd/MM/yyyy, times as HH:mm:ss,
	 * byte arrays decoded with the platform charset, and streams or Clobs read fully through
	 * getStreamToString.
	 */
	public String getString(String field){
		try{
			Object value = this.lines.get(pointer).get(field.toUpperCase());
			
			if(value instanceof Timestamp || value instanceof Date)
				return this.getDateFormat(field, "dd/MM/yyyy");

			else if(value instanceof Time)
				return this.getDateFormat(field, "HH:mm:ss");

			else if(value instanceof byte[])
				return new String((byte[]) value);

			else if(value instanceof InputStream || value instanceof Clob)
				return getStreamToString(field.toUpperCase());

			else
				return value != null ? value.toString() : null;
		}
		catch(Exception e){ 
			// On failure it prints the field name and, when the current row holds a value for it,
			// that value's class, then returns an empty string rather than null.
			if(this.pointer < lines.size() && 
					this.lines.get(pointer).get(field.toUpperCase()) != null)
				System.out.println("Error to access field " + field + 
						" in object " + this.lines.get(pointer).get(field.toUpperCase()).getClass().getName());
			else
				System.out.println("Error to access field " + field);
			e.printStackTrace(System.out);	
			return "";
		}	
	}

	public String getString(String field, String valueDefault){
		try{
			// Only String values pass the cast. Any other stored type throws ClassCastException,
			// which is caught and yields null, not valueDefault.
			String value = (String)this.lines.get(pointer).get(field.toUpperCase());
			return (value!=null) ? value : valueDefault;
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return null;
		}	
	}

	public int getInt(String field)  { 
		return getInt(field, 0); 
	}

	/**
	 * Short, Long and BigDecimal are narrowed with intValue, so a BigDecimal of 7.9 becomes 7. A
	 * Long of 3000000000 wraps to a negative int. Any other non-Integer type fails the cast and
	 * yields 0, not defaultValue.
	 */
	public int getInt(String field, int defaultValue) {
		try{ 
			Object fieldValue = this.lines.get(pointer).get(field.toUpperCase());
			if (fieldValue == null) {
				return defaultValue;
			}
			else if(fieldValue instanceof Short){
				return ((Short) fieldValue).intValue();
			}
			else if(fieldValue instanceof Long){
				return ((Long) fieldValue).intValue();
			}
			else if(fieldValue instanceof BigDecimal){
				return ((BigDecimal) fieldValue).intValue();
			}
			else
				return (Integer)fieldValue;
		}
		catch(Exception e){ 
			e.printStackTrace(System.out);		
			return 0;
		}	
	}

	public Object getObject(String field){ 
		try{ 
			return this.lines.get(pointer).get(field.toUpperCase());
		}
		catch(Exception e){ 
			e.printStackTrace(System.out);		
			return null;
		}	
	}

	@SuppressWarnings("deprecation") 
	public String getStreamToString(String field){
		String retorno = "";


		try{ 
			Object value = this.lines.get(pointer).get(field.toUpperCase());
			// A Clob supplies its own character stream. Any other value is cast to InputStream and
			// decoded with the platform charset.
			BufferedReader in = new BufferedReader(value instanceof Clob ? ((Clob)value).getCharacterStream() : new InputStreamReader((InputStream)value));
			String linha = "";
			while ((linha = in.readLine()) != null)
				retorno += linha;
			return retorno;			
		}
		catch(Exception e){ 
			e.printStackTrace();
			return "";
		}	
	}

	/**
	 * Short and Long pass through intValue before widening to float, so Long values beyond int
	 * range wrap first. Any other type must be a Float, and a failed cast returns 0.
	 */
	public float getFloat(String field) {
		try{ 
			Object fieldValue = this.lines.get(pointer).get(field.toUpperCase());
			if (fieldValue == null) {
				return 0;
			}
			else if(fieldValue instanceof BigDecimal){
				return ((BigDecimal) fieldValue).floatValue();
			}
			else if(fieldValue instanceof Double){
				return ((Double) fieldValue).floatValue();
			}
			else if(fieldValue instanceof Integer){
				return ((Integer) fieldValue).floatValue();
			}
			else if(fieldValue instanceof Short){
				return ((Short) fieldValue).intValue();
			}
			else if(fieldValue instanceof Long){
				return ((Long) fieldValue).intValue();
			}
			else
				return (Float)fieldValue;
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return 0;
		}	
	}

	/**
	 * Same conversions as getFloat but to double. A value of any unlisted type other than Double
	 * fails the cast and gives 0.
	 */
	public double getDouble(String field) {
		try{ 
			Object fieldValue = this.lines.get(pointer).get(field.toUpperCase());
			if (fieldValue == null) {
				return 0;
			}
			else if(fieldValue instanceof BigDecimal){
				return ((BigDecimal) fieldValue).doubleValue();
			}
			else if(fieldValue instanceof Integer){
				return ((Integer) fieldValue).doubleValue();
			}
			else if(fieldValue instanceof Short){
				return ((Short) fieldValue).intValue();
			}
			else if(fieldValue instanceof Long){
				return ((Long) fieldValue).intValue();
			}
			else
				return (Double)fieldValue;
		}
		catch(Exception e){ 
			e.printStackTrace(System.out);		
			return 0;
		}	
	}

	/**
	 * java.sql.Date and Timestamp both extend java.util.Date, so any date value is rebuilt as a
	 * new Timestamp from its epoch milliseconds. A null value reaches the final cast and is
	 * returned as null.
	 */
	public Timestamp getTimestamp(String field){
		try{
			Object value = this.lines.get(pointer).get(field.toUpperCase());
			if(value instanceof java.sql.Date)
				return new Timestamp(((java.sql.Date)value).getTime());
			if(value instanceof java.util.Date)
				return new Timestamp(((java.util.Date)value).getTime());
			else
				return (Timestamp)value;
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Any java.util.Date, including Timestamp, becomes a calendar in the default time zone with
	 * the same epoch milliseconds. Other types fail the Timestamp cast and return null.
	 */
	public GregorianCalendar getGregorianCalendar(String field){
		try{
			Object value = this.lines.get(pointer).get(field.toUpperCase());
			if (value == null) {
				return null;
			}
			else if(value instanceof java.sql.Date){
				GregorianCalendar date = new GregorianCalendar();
				date.setTimeInMillis(((java.sql.Date)value).getTime());
				return date;
			}
			else if(value instanceof java.util.Date){
				GregorianCalendar date = new GregorianCalendar();
				date.setTimeInMillis(((java.util.Date)value).getTime());
				return date;
			}
			else{
				GregorianCalendar date = new GregorianCalendar();
				date.setTimeInMillis(((Timestamp)value).getTime());
				return date;
			}
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * The Time and java.util.Date branches already catch java.sql.Date and Timestamp, since both
	 * extend java.util.Date. Only non-date values reach the last branch, where the cast fails and
	 * null is returned.
	 */
	public String getDateFormat(String field, String mask){
		try{
			Object value = this.lines.get(pointer).get(field.toUpperCase());
			if(value == null)
				return null;
			else if(value instanceof Time)
				return new SimpleDateFormat(mask).format((Time)value);
			else if(value instanceof java.util.Date)
				return new SimpleDateFormat(mask).format((java.util.Date)value);
			else if(this.lines.get(pointer).get(field.toUpperCase()) instanceof Date)
				return new SimpleDateFormat(mask).format((java.sql.Date)value);
			else
				return new SimpleDateFormat(mask).format((Timestamp)value);
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Unlike the two-argument form, a null value returns defaultValue. A bad mask or a non-date
	 * value still returns null.
	 */
	public String getDateFormat(String field, String mask, String defaultValue){
		try{
			Object value = this.lines.get(pointer).get(field.toUpperCase());
			if(value == null)
				return defaultValue;
			else if(value instanceof java.sql.Date)
				return new SimpleDateFormat(mask).format((java.sql.Date)value);
			else if(value instanceof java.util.Date)
				return new SimpleDateFormat(mask).format((java.util.Date)value);
			else
				return new SimpleDateFormat(mask).format((Timestamp)value);
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			return null;
		}
	}
	public void orderBy(final ArrayList<String> fields) {
		this.orderBy(fields, false);
	}

	/**
	 * Each entry is a field name, optionally followed by a space and ASC or DESC, such as
	 * "dt_start desc". Any suffix other than ASC means descending. Fields are compared in list
	 * order, and the first nonzero result decides.
	 */
	public void orderBy(final ArrayList<String> fields, boolean recursive) {
		Collections.sort(this.lines, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> obj1, HashMap<String, Object> obj2) {
				for (int i=0; i<fields.size(); i++) {
					int r = 0;
					String nmField = fields.get(i).toUpperCase();
					int tpOrderning = ResultSetMap.ORDER_ASC;
					if (nmField.indexOf(" ")!=-1) {
						String temp = nmField.substring(nmField.indexOf(" ")+1);
						nmField = nmField.substring(0, nmField.indexOf(" "));
						tpOrderning = temp.toUpperCase().equals("ASC") ? ResultSetMap.ORDER_ASC : ResultSetMap.ORDER_DESC;
					}
					Object value1 = obj1.get(nmField);
					Object value2 = obj2.get(nmField);
					// Só value1 null: compara na ordem inversa, para que null fique sempre do mesmo lado
					if(value1 == null && value2 != null)
						return -compare(obj2, obj1);
					// Timestamps and dates compare through before and after. When value2 is null,
					// the row with a value sorts after in ascending order. Equal instants leave r
					// at 0, so the next field is tried.
					if(value1 != null && value1 instanceof java.sql.Timestamp) {
						if(value2 == null)
							return tpOrderning==ResultSetMap.ORDER_ASC ? 1 : -1;
						if(((Timestamp)value1).before(value2 == null ? null : (java.sql.Timestamp)value2))
							return tpOrderning==ResultSetMap.ORDER_ASC ? -1 : 1;
						else if(((Timestamp)value1).after(value2 == null ? null : (java.sql.Timestamp)value2))
							return tpOrderning==ResultSetMap.ORDER_ASC ? 1 : -1;
					}
					else if(value1 != null && value1 instanceof java.sql.Date) {
						if(value2 == null)
							return tpOrderning==ResultSetMap.ORDER_ASC ? 1 : -1;
						if(((java.sql.Date)value1).before(value2 == null ? null : (java.sql.Date)value2))
							return tpOrderning==ResultSetMap.ORDER_ASC ? -1 : 1;
						else if(((java.sql.Date)value1).after(value2 == null ? null : (java.sql.Date)value2))
							return tpOrderning==ResultSetMap.ORDER_ASC ? 1 : -1;
					}
					else if(value1 instanceof String)
						r = (value1 == null ? "" : (String)value1).compareTo(value2 == null ? "" : (String)value2);
					else if(value1 instanceof Integer)
						r = (value1 == null ? new Integer(0) : (Integer)value1).compareTo(value2 == null ? new Integer(0) : (Integer)value2);
					else if(value1 instanceof Long)
						r = (value1 == null ? new Long(0) : (Long)value1).compareTo(value2 == null ? new Long(0) : (Long)value2);
					else if(value1 instanceof Short)
						r = (value1 == null ? new Short((short)0) : (Short)value1).compareTo(value2 == null ? new Short((short)0) : (Short)value2);
					else if(value1 instanceof Double)
						r = (value1 == null ? new Double(0) : (Double)value1).compareTo(value2 == null ? new Double(0) : (Double)value2);
					else if(value1 instanceof Float)
						r = (value1 == null ? new Float(0) : (Float)value1).compareTo(value2 == null ? new Float(0) : (Float)value2);
					// Strings and numeric wrappers set r through compareTo, and r is negated for
					// DESC. An unlisted type, or two null values, leaves r at 0, so the next field
					// decides.
					if (r != 0)
						return tpOrderning==ResultSetMap.ORDER_ASC ? r : -r;
				}
				return 0;
			}
		});
		// Walks every row and sorts any ResultSetMap stored under the exact key "subResultSetMap"
		// by the same fields. That key is mixed-case, so only maps added through addRegister or
		// getRegister can hold it; put and mapLines upper-case their keys.
		if (recursive) {
			this.beforeFirst();
			while(this.next()) {
				if (this.getRegister().get("subResultSetMap") != null &&
					this.getRegister().get("subResultSetMap") instanceof ResultSetMap) {
					ResultSetMap rsm = (ResultSetMap)this.getRegister().get("subResultSetMap");
					rsm.orderBy(fields, recursive);
				}
			}
			// Leaves the cursor before the first row, so callers must call next again. Without
			// recursion the pointer keeps its old index even though rows have moved.
			this.beforeFirst();
		}
	}
	
	/**
	 * Returns the live current-row map, so edits to it change this object. With pointer at -1,
	 * ArrayList.get throws IndexOutOfBoundsException.
	 */
	public HashMap<String,Object> getRegister(){ 
		return this.lines.get(pointer);
	}	

	/**
	 * Same behaviour as put.
	 */
	public void setValueToField(String field, Object value) { 
		try{ 
			this.lines.get(pointer).put(field.trim().toUpperCase(), value);	
		}
		catch(Exception e){ 
			e.printStackTrace(System.out);		
		}	
	}


	/**
	 * Non-null BLOB and LONGVARBINARY values are re-read as strings. Null INTEGER and SMALLINT
	 * values become 0, and Long and Short are narrowed to Integer, so getInt and orderBy see one
	 * type. A SQLException stops the copy and keeps the rows read so far.
	 */
	private void mapLines(ResultSet rs){
		try { 
			ResultSetMetaData rsmd = rs.getMetaData();		

			while (rs.next()) {
				HashMap<String,Object> register = new HashMap<String,Object>();
				for (int i=1; i <= rsmd.getColumnCount(); i++) {
					// Values are fetched by label, so two columns sharing a label both read the
					// first one, and only one key is kept.
					Object value = rs.getObject(rsmd.getColumnLabel(i));
					String nmColumn = rsmd.getColumnLabel(i).toUpperCase();
					if(rsmd.getColumnType(i)==Types.BLOB || rsmd.getColumnType(i) == Types.LONGVARBINARY){
						if(value!=null)
							value = rs.getString(nmColumn);					
						register.put(nmColumn, value);
					}
					else if (value==null && (rsmd.getColumnType(i) == Types.INTEGER || rsmd.getColumnType(i) == Types.SMALLINT))
						register.put(nmColumn, new Integer(0));
					else if (value instanceof Long)
						register.put(nmColumn, new Integer(((Long)value).intValue()));
					else if (value instanceof Short)
						register.put(nmColumn, new Integer(((Short)value).intValue()));
					else {
						register.put(nmColumn, value);
					}					
				}
				this.lines.add(register);
			}
			
			// Rewinds scrollable results so the caller can read rs again. Forward-only results are
			// left at the end.
			if (rs.getType()!=ResultSet.TYPE_FORWARD_ONLY)
				rs.beforeFirst();
		}
		catch(SQLException e) { 
			e.printStackTrace();		
		}
	}

	/**
	 * Builds one descriptor per column with the keys "name", "size" and "type", where "name" is
	 * the upper-cased label.
	 */
	private void mapColumns(ResultSet rs){
		try { 
			ResultSetMetaData rsmd = rs.getMetaData();

			for (int i=1; i<=rsmd.getColumnCount(); i++) {
				HashMap<String, Object> column = new HashMap<String, Object>();
				column.put("name", rsmd.getColumnLabel(i).toUpperCase());
				column.put("size", rsmd.getColumnDisplaySize(i));
				column.put("type", rsmd.getColumnType(i));				
				this.columns.add(column);
			}		
		}
		catch(SQLException e) { 
			e.printStackTrace();		
		}
	}
}
