/*
 * Builds the update script once from the old and new schema paths, prints it, and writes it to
 * every path from the third argument on.
 */
package norbetix;

import java.io.File;
import java.io.FileOutputStream;

public class Main
{
	public static void main(String[] args)
	{
		if(args.length < 3 )
		{
			System.out.println("NorbeTix + <oldschema> + <newschema> + <files to save update script to>");
		}
		else
		{
			try
			{
				String script = new DBSchemaToUpdate(new File(args[0]), new File(args[1]) ).makeUpdateString();
				
				System.out.println(script);
				
				// One catch wraps this loop, so an exception on any file skips all later files.
				for(int i = 2; i < args.length; i++)
				{
					FileOutputStream
						out = new FileOutputStream(new File(args[i]) );
						
					out.write(script.getBytes() );
					
					out.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
