/*
 * Package initializer whose module body does nothing beyond returning None, so importing the
 * package only brings it into being. The constructor fills the static f$0 and self fields that
 * getMain and call_function read, so an instance must be built before either is used.
 */
import org.python.compiler.APIVersion;
import org.python.compiler.Filename;
import org.python.compiler.MTime;
import org.python.core.CodeBootstrap;
import org.python.core.CodeLoader;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunctionTable;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.ThreadState;

@Filename("src/dist/plugins/reports/modules/__init__.py")
@MTime(1469794020000L)
@APIVersion(36)
public class modules$py extends PyFunctionTable implements PyRunnable {
    static PyCode f$0;
    static modules$py self;

    @Override
    public PyCode getMain() {
        return f$0;
    }

    /**
     * Builds an instance so that f$0 exists, then runs its module code as a program with the given
     * arguments.
     */
    public static void main(String[] args) throws Exception {
        Py.runMain(CodeLoader.createSimpleBootstrap(new modules$py("modules$py").getMain()), args);
    }

    public static CodeBootstrap getCodeBootstrap() {
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(modules$py.class);
    }

    @Override
    public PyObject call_function(int index, PyFrame frame, ThreadState ts) {
        // Only index 0, the module body, exists here; any other index gives null.
        switch (index) {
            case 0:
                return f$0(frame, ts);
            default:
                return null;
        }
    }

    public PyObject f$0(final PyFrame frame, final ThreadState ts) {
        frame.f_lasti = -1;
        return Py.None;
    }

    public modules$py(final String filename) {
        self = this;
        f$0 = Py.newCode(0, new String[]{}, filename, "<module>", 0, false, false, self, 0, null, null, 0, 4096);
    }
}
