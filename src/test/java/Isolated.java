import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method as a fresh phone: in its own class loader, so the MIDlet's statics, the
 * emulator and the stand-ins start anew, with its own storage folder as user.home.
 */
public final class Isolated extends BlockJUnit4ClassRunner
{
    public Isolated(Class<?> type) throws InitializationError
    {
        super(type);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test)
    {
        return new Statement()
        {
            public void evaluate() throws Throwable
            {
                File home = File.createTempFile("phone", "");
                home.delete();
                new File(home, ".microemulator/filesystem/c:").mkdirs();
                new File(home, ".microemulator/filesystem/e:").mkdirs();
                System.setProperty("user.home", home.getPath());
                run(method.getDeclaringClass().getName(), method.getName());
            }
        };
    }

    /**
     * Ends the threads that a phone started: its MIDlet, its emulator and its players.
     */
    static void stopThreads(ClassLoader loader)
    {
        for(Thread t : Thread.getAllStackTraces().keySet())
            if(t != Thread.currentThread() && t.getContextClassLoader() == loader)
                try
                {
                    t.stop();
                }
                catch(UnsupportedOperationException ex)
                {
                    // newer JDKs cannot stop a thread; it idles on in its own class loader
                }
    }

    /**
     * Runs the named method of a test class in a new class loader: the next start of the phone
     * on the same storage.
     */
    static void run(String type, String method) throws Throwable
    {
        StringTokenizer paths = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
        URL urls[] = new URL[paths.countTokens()];
        for(int i = 0; i < urls.length; i++)
            urls[i] = new File(paths.nextToken()).toURI().toURL();
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        Thread.currentThread().setContextClassLoader(loader);
        try
        {
            Class<?> c = loader.loadClass(type);
            c.getMethod(method).invoke(c.getDeclaredConstructor().newInstance());
        }
        catch(InvocationTargetException ex)
        {
            throw ex.getCause();
        }
        finally
        {
            stopThreads(loader);
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        }
    }
}
