/*
 * Stand-in for the maker's file utilities, handing on to commons-io where it does the work.
 */
package jaltenix.ff.common.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class FlexFileUtils
{
    private FlexFileUtils()
    {
    }

    public static void ensureDirectory(File pDirectory)
    {
        try
        {
            FileUtils.forceMkdir(pDirectory);
        }
        catch (IOException e)
        {
            throw new FlexRuntimeException("Unable to create directory " + pDirectory, e);
        }
    }

    /**
     * Deletes a file or a whole tree.
     */
    public static void delete(File pFile)
    {
        try
        {
            FileUtils.forceDelete(pFile);
        }
        catch (IOException e)
        {
            throw new FlexRuntimeException("Unable to delete " + pFile, e);
        }
    }

    public static void deleteDirectory(File pDirectory)
    {
        delete(pDirectory);
    }

    public static void deleteFileSafely(File pFile)
    {
        FileUtils.deleteQuietly(pFile);
    }

    public static void copyDirectory(File pSource, File pTarget)
    {
        try
        {
            FileUtils.copyDirectory(pSource, pTarget);
        }
        catch (IOException e)
        {
            throw new FlexRuntimeException("Unable to copy " + pSource + " to " + pTarget, e);
        }
    }

    public static List<String> read(InputStream pInputStream) throws IOException
    {
        return IOUtils.readLines(pInputStream, StandardCharsets.UTF_8);
    }

    public static void unZip(InputStream pInputStream, File pTargetDirectory) throws FlexCheckedException
    {
        try (ZipInputStream zis = new ZipInputStream(pInputStream))
        {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
            {
                File target = new File(pTargetDirectory, entry.getName());
                if (entry.isDirectory())
                {
                    ensureDirectory(target);
                }
                else
                {
                    ensureDirectory(target.getParentFile());
                    FileUtils.copyToFile(zis, target);
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            throw new FlexCheckedException("Unable to unzip into " + pTargetDirectory, e);
        }
    }

    /**
     * Adds the folder and everything below it to the zip, under pName/.
     */
    public static void zipDirectory(String pName, File pDirectory, ZipOutputStream pZos) throws IOException
    {
        Path root = pDirectory.toPath();
        try (Stream<Path> paths = Files.walk(root))
        {
            for (Path path : paths.sorted().collect(Collectors.toList()))
            {
                String relative = root.relativize(path).toString().replace(File.separatorChar, '/');
                String entryName = relative.isEmpty() ? pName : pName + "/" + relative;
                if (Files.isDirectory(path))
                {
                    pZos.putNextEntry(new ZipEntry(entryName + "/"));
                }
                else
                {
                    pZos.putNextEntry(new ZipEntry(entryName));
                    Files.copy(path, pZos);
                }
                pZos.closeEntry();
            }
        }
    }

    /**
     * A SHA-256 over the relative path and the content of every file below the directory.
     */
    public static String calculateDirectoryHash(File pDirectory) throws FlexCheckedException
    {
        Path root = pDirectory.toPath();
        try (Stream<Path> paths = Files.walk(root))
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Path path : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
            {
                digest.update(root.relativize(path).toString().getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(path));
            }
            return Hex.encodeHexString(digest.digest());
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            throw new FlexCheckedException("Unable to hash " + pDirectory, e);
        }
    }
}
