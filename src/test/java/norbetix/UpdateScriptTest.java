/*
 * Checks that two schema files are turned into an update script, both through DBSchemaToUpdate
 * directly and through Main's command line. Each test writes schema text to files in a per-test
 * TemporaryFolder and compares the result with SCRIPT or an empty string.
 */
package norbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateScriptTest
{
	/**
	 * Only the users table differs between the two schemas: the new one adds an email column.
	 */
	private static final String OLD_SCHEMA = "update DataBaseinfo set version = \"1.0\";\n"
		+ "create table users (id INTEGER , name VARCHAR(20));\n"
		+ "create table items (id INTEGER , price DECIMAL(8,2));\n";
	
	private static final String NEW_SCHEMA = "update DataBaseinfo set version = \"1.1\";\n"
		+ "create table users (id INTEGER , name VARCHAR(20) , email VARCHAR(40));\n"
		+ "create table items (id INTEGER , price DECIMAL(8,2));\n";
	
	/**
	 * The script begins with the new version on its own line. It rebuilds users through a temp
	 * table, copying only the columns found in both schemas (id,name), and ends by setting the
	 * version.
	 */
	private static final String SCRIPT = "1.1\n"
		+ "create table temp (id INTEGER , name VARCHAR(20) , email VARCHAR(40));\n"
		+ "insert into temp (id,name) select id,name from users;\n"
		+ "drop table users;\n"
		+ "alter table temp rename to users;\n"
		+ "update DataBaseinfo set version = \"1.1\";\n";
	
	@Rule
	public TemporaryFolder
		mFolder = new TemporaryFolder();
	
	/**
	 * Each call makes a new file in the temporary folder, which JUnit deletes after the test.
	 */
	private File schema(String pText) throws Exception
	{
		File
			file = mFolder.newFile();
		
		Files.writeString(file.toPath(), pText);
		return file;
	}
	
	private String script(String pOld, String pNew) throws Exception
	{
		return new DBSchemaToUpdate(schema(pOld), schema(pNew) ).makeUpdateString();
	}
	
	@Test
	public void commandLineWritesScriptToEveryOutputFile() throws Exception
	{
		File
			first = new File(mFolder.getRoot(), "first.sql"),
			second = new File(mFolder.getRoot(), "second.sql");
		
		// Arguments are the old schema, the new schema, then one or more output paths, and every
		// path gets the same script.
		Main.main(new String[] {schema(OLD_SCHEMA).getPath(), schema(NEW_SCHEMA).getPath(), first.getPath(), second.getPath()} );
		
		assertEquals(SCRIPT, Files.readString(first.toPath() ) );
		assertEquals(SCRIPT, Files.readString(second.toPath() ) );
	}
	
	@Test
	public void writeUpdateStringWritesScriptToStream() throws Exception
	{
		ByteArrayOutputStream
			out = new ByteArrayOutputStream();
		
		new DBSchemaToUpdate(schema(OLD_SCHEMA), schema(NEW_SCHEMA) ).writeUpdateString(out);
		
		assertEquals(SCRIPT, out.toString() );
	}
	
	@Test
	public void unchangedTablesGiveEmptyScript() throws Exception
	{
		assertEquals("", script(OLD_SCHEMA, OLD_SCHEMA) );
		// A changed version number with identical tables still yields an empty script.
		assertEquals("", script(OLD_SCHEMA, OLD_SCHEMA.replace("1.0", "1.1") ) );
	}
	
	@Test
	public void typesWithACommaAfterThemAreLeftOutOfTheFields() throws Exception
	{
		String
			older = OLD_SCHEMA.replace(" , ", ", "),
			newer = NEW_SCHEMA.replace(" , ", ", ");
		
		assertTrue(script(older, newer).contains("\ninsert into temp (id,name) select id,name from users;\ndrop table users;\n") );
	}
	
	@Test
	public void schemasOfDifferentLengthsAreReadToTheirEnd() throws Exception
	{
		String
			users = OLD_SCHEMA.substring(0, OLD_SCHEMA.indexOf("create table items") );
		
		// A table found only in the old schema, or only in the new one on the next line, adds
		// nothing to the script.
		assertEquals(SCRIPT, script(OLD_SCHEMA + "create table orders (id INTEGER);\n", NEW_SCHEMA) );
		assertEquals(SCRIPT, script(users, NEW_SCHEMA.replace("create table users", "create table orders (id INTEGER);\ncreate table users") ) );
	}
	
	@Test
	public void shortLinesAndAMissingVersionAreNoHindrance() throws Exception
	{
		// Leading comment lines before the version line do not change the output.
		assertEquals(SCRIPT, script("-- users\n" + OLD_SCHEMA, "-- users table\n" + NEW_SCHEMA) );
		// Without version lines, the expected text is SCRIPT with its first 4 characters ("1.1\n")
		// and its final update line removed, then wrapped in a leading and a trailing newline.
		assertEquals("\n" + SCRIPT.substring(4, SCRIPT.lastIndexOf("update") ) + "\n", script(OLD_SCHEMA.substring(OLD_SCHEMA.indexOf("create") ), NEW_SCHEMA.substring(NEW_SCHEMA.indexOf("create") ) ) );
	}
	
	@Test
	public void fewerThanThreeArgumentsPrintUsageAndWriteNothing() throws Exception
	{
		ByteArrayOutputStream
			printed = new ByteArrayOutputStream();
		
		PrintStream
			out = System.out;
		
		String[]
			args = {schema(OLD_SCHEMA).getPath(), schema(NEW_SCHEMA).getPath()};
		
		// Captures the usage text, and the finally block restores System.out even if main throws.
		System.setOut(new PrintStream(printed) );
		try
		{
			Main.main(args);
		}
		finally
		{
			System.setOut(out);
		}
		
		assertTrue(printed.toString().contains("<oldschema> + <newschema> + <files to save update script to>") );
		// Only the two schema files are in the folder, so no output file was written.
		assertEquals(2, mFolder.getRoot().list().length);
	}
}
