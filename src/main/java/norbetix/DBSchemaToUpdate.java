package norbetix;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Builds an update script by comparing two schema files line by line and rebuilding each table
 * whose definition changed.
 */
public class DBSchemaToUpdate
{
	
	/**
	 * Tokens found anywhere in this string, once any ",", ")" or ";" after them is taken off, are left
	 * out of the insert column list. Matching is by substring and case-sensitive, so "INT" is dropped
	 * but "integer" is kept.
	 */
	private static final String SQL_KEY_WORDS = "CHARACTER VARYING NATIONAL NVARCHAR BIT INTEGER SMALLINT FLOAT REAL DOUBLE PRECISION NUMERIC DECIMAL DATE TIME TIMESTAMP INTERVAL Blob";
	
	File
		mNewSchema,
		mOldSchema;
	
	DBSchemaToUpdate(File pOldFile, File pNewFile)
	{
		mOldSchema = pOldFile;
		mNewSchema = pNewFile;
	}
	
	public String makeUpdateString() throws Exception
	{
		ArrayList<String>
			updateStrings = new ArrayList<>();
			
		ArrayList<String>
			oldStrings = new ArrayList<>();
		
		LineNumberReader
			old = new LineNumberReader(new FileReader(mOldSchema) ),
			newest = new LineNumberReader(new FileReader(mNewSchema) );
		
		String
			tempOld = null,
			tempNew = null;
			
		boolean
			didMakeChange = false;
			
		String
			script = "",
			scriptInfo = "";
	
		
		// Lines are paired by position only, so an inserted line shifts every later pair.
		// Both schemas are read to their end; the one that ended first gives empty lines.
		while( (tempOld = old.readLine() ) != null | (tempNew = newest.readLine() ) != null)
		{
			//Seach in the same place in the new schema for the same text.  If they are different, add them to the arrays.
			tempOld = Objects.toString(tempOld, "");
			tempNew = Objects.toString(tempNew, "");
			
			System.err.println(tempNew);
			if(!tempOld.equals(tempNew) )
			{
				updateStrings.add(tempNew);
				oldStrings.add(tempOld);
			}
			
			//If it is a DataBaseInfo field, save for later.
			if(tempNew.contains("DataBaseinfo") )
			{
				System.out.println("Adding script info");
				scriptInfo = tempNew;
				System.out.println("Added script: \"" + scriptInfo);
			}
		}
		old.close();
		newest.close();
		
		//Now go through both of the arrays looking for statemnt pairs
		for(Iterator<String> oldIterator = oldStrings.iterator(); oldIterator.hasNext(); )
		{
			String oldStatement = oldIterator.next();
			for(Iterator<String> newIterator = updateStrings.iterator(); newIterator.hasNext(); )
			{
				String newStatement = newIterator.next();
				String[]
					older = oldStatement.split(" "),
					newer = newStatement.split(" ");
				
				//If the two statements are of the same type and on the same object:
				if(older.length > 2 && newer.length > 2 &&
					older[0].equalsIgnoreCase(newer[0]) && 
					older[1].equalsIgnoreCase(newer[1]) && 
					older[2].equalsIgnoreCase(newer[2]) &&
					!older[0].equalsIgnoreCase("update") &&
					!older[0].equalsIgnoreCase("insert") )
				{
					//Do the following to convert them into a set of SQL statements:
					//	1.	Replace the name of the object		with temp
					//	2.	Add an insert statement				into temp
					//	3.	Add the previous fields				without types and sized types
					//	4.	Close the statement					with ")", a select of the fields from the old table and ";" if missing
					//	5.	Drop the old table					with old name
					//	6.	Rename temp table to the old name	with old name
					
					//Operation 1:
					
					script += newStatement.replaceFirst("^([^ ]* [^ ]* )" + Pattern.quote(newer[2] ), "$1temp") + "\n";
					
					//Operation 2: 
					
					script += "insert into temp ";
					
					int
						fieldsStart = script.length();
					
					//Operation 3: 
					
					for(int i = 3; i < older.length; i++)
					{
						// Tokens holding both "(" and ")", such as sized types, are skipped, and so are types; a "," after them is kept.
						if(((!older[i].contains("(")) || !older[i].contains(")") ) && !SQL_KEY_WORDS.contains(older[i].replaceAll("[,);]+$", "") ) )
						{
							script += older[i];
						}
						else if(older[i].endsWith(",") )
						{
							script += ",";
						}
					}
					
					//Operation 4: 
					
					if(!script.endsWith(";") )
					{
						if(!script.endsWith(")") ) script += ")";
						script += " select " + script.substring(fieldsStart).replaceAll("[()]", "") + " from " + older[2] + ";\n";
					}
					
					//Operation 5: 
					
					script += "drop table " + older[2] + ";\n";
					
					//Operation 6: 
					
					script += "alter table temp rename to " + older[2] + ";\n";
					
					//Remove the statements that have been covered by the update.
					oldIterator.remove();
					newIterator.remove();
					didMakeChange = true;
					break;
				}
			}
		}
		
		//If we were able to write an update stament add the script info.
		if(didMakeChange)
		{
			System.out.print(scriptInfo);
			int
				versionStart = scriptInfo.indexOf("\"") + 1;
			
			// Takes the text between the first and the last quote, or nothing without two quotes.
			// For example, a "b" c gives b.
			script = scriptInfo.substring(versionStart, Math.max(versionStart, scriptInfo.lastIndexOf("\"") ) ) + "\n" + script + scriptInfo + "\n";
		}
		
		return script;
	}
	
	public void writeUpdateString(OutputStream out) throws Exception
	{
		out.write(makeUpdateString().getBytes() );
	}
}
