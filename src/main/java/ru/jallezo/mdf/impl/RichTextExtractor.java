/*
 * Command-line tool that writes every file stored for every rich text in a local database to disk
 * under the given root directory. main opens the database through an auto-closeable manager and
 * lists all rich-text UUIDs. For each UUID it writes that rich text's files, keyed by relative
 * path, into a folder of its own. A key whose canonical path falls outside that folder is skipped.
 * The connection for the root directory is closed in the finally block, also after an SQLException
 * has been printed.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * Simple main class that extracts all files from a given "richtext" database.
 *
 */
public class RichTextExtractor
{
    /**
     * Extracts all files from the "richtext" database whose location is given as the single
     * argument. Inside that location the files of each richtext object are written into a folder
     * called "richtext_[uuid][index]".
     */
    public static void main( String[] args ) throws IOException
    {
        // With no argument the program prints a message and exits with status 0.
        if ( args.length == 0 )
        {
            System.out.println( "No richtext database specified" );
            System.exit( 0 );
        }
        else
        {
            System.out.println( "Reading richtext database from " + args[0] );
        }

        String rootDir = args[0];
        try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable rtmgra = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase( rootDir ))
        {
            Connection con = rtmgra.getConnection();
            Set<String> rtUUIDs = MDFRichTextLocalDataBaseManager.getAllRichTexts( con );
            // The counter goes up once per UUID and is appended to the folder name: for UUID "abc"
            // handled first, the folder is "richtext_abc0".
            int i = 0;
            for ( String rtUUID : rtUUIDs )
            {
                File rtdir = new File( rootDir + "/richtext_" + rtUUID + i++ );
                Map<String, Pair<byte[], Boolean>> files = MDFRichTextLocalDataBaseManager.getAllRichTextFiles(
                    con, rtUUID );
                for ( Map.Entry<String, Pair<byte[], Boolean>> file : files.entrySet() )
                {
                    // The folder is only created once a file exists, so a rich text without files
                    // leaves no folder.
                    rtdir.mkdirs();
                    File f = new File( rtdir, file.getKey() );
                    // Canonical paths are compared, so a key such as "../x" resolves outside rtdir
                    // and is skipped.
                    if ( !isInsideFolder( rtdir, f ) )
                    {
                        System.out.println( "Skipping file outside of " + rtdir + ": " + file.getKey() );
                        continue;
                    }
                    // Keys may use either separator, so the folders up to the last one of either
                    // form are created.
                    int subdir = file.getKey().lastIndexOf( "\\" );
                    if ( subdir != -1 )
                    {
                        File subFolder = new File( rtdir, file.getKey().substring( 0, subdir ) );
                        subFolder.mkdirs();
                    }

                    subdir = file.getKey().lastIndexOf( "/" );
                    if ( subdir != -1 )
                    {
                        File subFolder = new File( rtdir, file.getKey().substring( 0, subdir ) );
                        subFolder.mkdirs();
                    }

                    try (FileOutputStream os = new FileOutputStream( f ))
                    {
                        // Only the byte array of the pair is written; the boolean flag is not used
                        // here.
                        os.write( file.getValue().getValue1() );
                        os.flush();
                    }
                }
            }
        }
        catch ( SQLException e )
        {
            e.printStackTrace();
        }
        finally
        {
            MDFRichTextLocalDataBaseManager.closeConnection( new File( rootDir ) );
        }
    }

    /**
     * The separator is appended so that "richtext_a10/x" does not count as inside "richtext_a1";
     * the folder itself is not inside either.
     */
    private static boolean isInsideFolder( File folder, File file ) throws IOException
    {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith( folderPath );
    }
}
