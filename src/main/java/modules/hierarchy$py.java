/*
 * Helpers that read a semicolon-separated hierarchy of suite names, either from an event's
 * "@hierarchy" entry or from a "prefix" query parameter, and compare the two to step one level
 * deeper. The module body imports re and binds each function as a module-level name, and the
 * functions find one another as globals at call time, so get_hierarchy, get_prefix_param and
 * get_hierarchy_from_param serve the rest. The constructor makes one PyCode per function; its id
 * is the case that call_function dispatches on, and its name array fixes the local slots that
 * getlocal reads. The static self and code fields are shared by all instances, and each new
 * construction replaces them.
 */
package modules;

import org.python.compiler.APIVersion;
import org.python.compiler.Filename;
import org.python.compiler.MTime;
import org.python.core.CodeBootstrap;
import org.python.core.CodeLoader;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunction;
import org.python.core.PyFunctionTable;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.PyString;
import org.python.core.ThreadState;
import org.python.core.imp;

@Filename("src/dist/plugins/reports/modules/hierarchy.py")
@MTime(1469794020000L)
@APIVersion(36)
public class hierarchy$py extends PyFunctionTable implements PyRunnable {
    /**
     * The last instance built; every PyCode below refers to it as the table whose call_function
     * runs its body.
     */
    static hierarchy$py self;
    /**
     * One code object per Python function, plus f$0 for the module body; all stay null until the
     * constructor runs.
     */
    static PyCode f$0;
    static PyCode prefix_within_hierarchy$1;
    static PyCode next_node_in_hierarchy$2;
    static PyCode can_drill_down$3;
    static PyCode get_prefix_param$4;
    static PyCode get_hierarchy_from_param$5;
    static PyCode get_prefix_array$6;
    static PyCode get_suite_name$7;
    static PyCode get_parent_suite$8;
    static PyCode get_hierarchy$9;
    static PyCode get_prefix_from_hierarchy$10;
    static PyCode is_functional_result$11;
    static PyCode is_performance_result$12;

    @Override
    public PyCode getMain() {
        return f$0;
    }

    /**
     * Runs the module body as a script, building an instance only to reach its module code object.
     */
    public static void main(String[] args) throws Exception {
        Py.runMain(CodeLoader.createSimpleBootstrap(new hierarchy$py("modules/hierarchy$py").getMain()), args);
    }

    /**
     * Lets the runtime build this table by reflection through the filename constructor.
     */
    public static CodeBootstrap getCodeBootstrap() {
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(hierarchy$py.class);
    }

    @Override
    public PyObject call_function(int index, PyFrame frame, ThreadState ts) {
        // The index is the id that the constructor passes to Py.newCode, so these cases must stay
        // in step with those ids; any other index yields null.
        switch (index) {
            case 0:
                return f$0(frame, ts);
            case 1:
                return prefix_within_hierarchy$1(frame, ts);
            case 2:
                return next_node_in_hierarchy$2(frame, ts);
            case 3:
                return can_drill_down$3(frame, ts);
            case 4:
                return get_prefix_param$4(frame, ts);
            case 5:
                return get_hierarchy_from_param$5(frame, ts);
            case 6:
                return get_prefix_array$6(frame, ts);
            case 7:
                return get_suite_name$7(frame, ts);
            case 8:
                return get_parent_suite$8(frame, ts);
            case 9:
                return get_hierarchy$9(frame, ts);
            case 10:
                return get_prefix_from_hierarchy$10(frame, ts);
            case 11:
                return is_functional_result$11(frame, ts);
            case 12:
                return is_performance_result$12(frame, ts);
            default:
                return null;
        }
    }

    /**
     * Binds re and then each function, in source order. Every PyFunction shares the module
     * globals, so later calls find their siblings through getglobal, and setline records the
     * Python source line for tracebacks.
     */
    public PyObject f$0(final PyFrame frame, final ThreadState ts) {
        frame.setline(4);
        frame.setlocal("re", imp.importOne("re", frame, -1));
        frame.setline(6);
        frame.setlocal("prefix_within_hierarchy", new PyFunction(frame.f_globals, Py.EmptyObjects, prefix_within_hierarchy$1, (PyObject) null));
        frame.setline(14);
        frame.setlocal("next_node_in_hierarchy", new PyFunction(frame.f_globals, Py.EmptyObjects, next_node_in_hierarchy$2, (PyObject) null));
        frame.setline(23);
        frame.setlocal("can_drill_down", new PyFunction(frame.f_globals, Py.EmptyObjects, can_drill_down$3, (PyObject) null));
        frame.setline(32);
        frame.setlocal("get_prefix_param", new PyFunction(frame.f_globals, Py.EmptyObjects, get_prefix_param$4, (PyObject) null));
        frame.setline(35);
        frame.setlocal("get_hierarchy_from_param", new PyFunction(frame.f_globals, Py.EmptyObjects, get_hierarchy_from_param$5, (PyObject) null));
        frame.setline(38);
        frame.setlocal("get_prefix_array", new PyFunction(frame.f_globals, Py.EmptyObjects, get_prefix_array$6, (PyObject) null));
        frame.setline(42);
        frame.setlocal("get_suite_name", new PyFunction(frame.f_globals, Py.EmptyObjects, get_suite_name$7, (PyObject) null));
        frame.setline(50);
        frame.setlocal("get_parent_suite", new PyFunction(frame.f_globals, Py.EmptyObjects, get_parent_suite$8, (PyObject) null));
        frame.setline(56);
        frame.setlocal("get_hierarchy", new PyFunction(frame.f_globals, Py.EmptyObjects, get_hierarchy$9, (PyObject) null));
        frame.setline(62);
        frame.setlocal("get_prefix_from_hierarchy", new PyFunction(frame.f_globals, Py.EmptyObjects, get_prefix_from_hierarchy$10, (PyObject) null));
        frame.setline(69);
        frame.setlocal("is_functional_result", new PyFunction(frame.f_globals, Py.EmptyObjects, is_functional_result$11, (PyObject) null));
        frame.setline(75);
        frame.setlocal("is_performance_result", new PyFunction(frame.f_globals, Py.EmptyObjects, is_performance_result$12, (PyObject) null));
        frame.f_lasti = -1;
        return Py.None;
    }

    /**
     * Tells whether the event's hierarchy starts with prefix_array. With hierarchy ['a','b','c'],
     * the prefix ['a','b'] gives True and ['a','x'] gives False, and an empty prefix gives True
     * whenever the hierarchy is non-empty. A prefix longer than the hierarchy slices to the whole
     * hierarchy, which cannot equal it, so the answer is False.
     */
    public PyObject prefix_within_hierarchy$1(final PyFrame frame, final ThreadState ts) {
        frame.setline(7);
        frame.setlocal(2, frame.getglobal("get_hierarchy").__call__(ts, frame.getlocal(0)));
        frame.setline(8);
        // The False default covers an event whose hierarchy is missing or empty, where no
        // comparison is made.
        frame.setlocal(3, frame.getglobal("False"));
        frame.setline(9);
        if (frame.getlocal(2).__nonzero__()) {
            frame.setline(10);
            // compare the leading part of the hierarchy with the prefix
            frame.setlocal(3, frame.getlocal(2).__getslice__(null, frame.getglobal("len").__call__(ts, frame.getlocal(1)), null)._eq(frame.getlocal(1)));
        }
        frame.setline(12);
        PyObject result = frame.getlocal(3);
        frame.f_lasti = -1;
        return result;
    }

    /**
     * Returns the node one level below the prefix, using the prefix length as an index into the
     * hierarchy; for example, hierarchy ['a','b','c'] with prefix ['a'] gives 'b'.
     */
    public PyObject next_node_in_hierarchy$2(final PyFrame frame, final ThreadState ts) {
        frame.setline(15);
        frame.setlocal(2, frame.getglobal("get_hierarchy").__call__(ts, frame.getlocal(0)));
        frame.setline(16);
        frame.setlocal(3, frame.getglobal("len").__call__(ts, frame.getlocal(1)));
        frame.setline(18);
        // Once the prefix is as long as the hierarchy or longer, there is no deeper node, so the
        // last node is returned; ['a','b','c'] with a prefix of three or more nodes gives 'c'. An
        // empty hierarchy also reaches this branch, where index -1 raises IndexError.
        if (frame.getlocal(3)._ge(frame.getglobal("len").__call__(ts, frame.getlocal(2))).__nonzero__()) {
            frame.setline(19);
            PyObject node = frame.getlocal(2).__getitem__(Py.newInteger(-1));
            frame.f_lasti = -1;
            return node;
        } else {
            frame.setline(21);
            PyObject node = frame.getlocal(2).__getitem__(frame.getlocal(3));
            frame.f_lasti = -1;
            return node;
        }
    }

    /**
     * Uses the same test as next_node_in_hierarchy and is True only while the prefix is shorter
     * than the hierarchy, that is, while that function would return hierarchy[level] and not the
     * last node. Three nodes with a 2-node prefix give True; with a 3-node prefix they give False.
     */
    public PyObject can_drill_down$3(final PyFrame frame, final ThreadState ts) {
        frame.setline(24);
        frame.setlocal(2, frame.getglobal("get_hierarchy").__call__(ts, frame.getlocal(0)));
        frame.setline(25);
        frame.setlocal(3, frame.getglobal("len").__call__(ts, frame.getlocal(1)));
        frame.setline(27);
        if (frame.getlocal(3)._ge(frame.getglobal("len").__call__(ts, frame.getlocal(2))).__nonzero__()) {
            frame.setline(28);
            PyObject result = frame.getglobal("False");
            frame.f_lasti = -1;
            return result;
        } else {
            frame.setline(30);
            PyObject result = frame.getglobal("True");
            frame.f_lasti = -1;
            return result;
        }
    }

    /**
     * Reads the prefix entry through the parameters' get method, so query_parameters needs only a
     * get method taking a key.
     */
    public PyObject get_prefix_param$4(final PyFrame frame, final ThreadState ts) {
        frame.setline(33);
        PyObject prefix = frame.getlocal(0).__getattr__("get").__call__(ts, PyString.fromInterned("prefix"));
        // a missing or empty prefix falls back to ""
        if (!prefix.__nonzero__()) {
            prefix = PyString.fromInterned("");
        }
        frame.f_lasti = -1;
        return prefix;
    }

    public PyObject get_hierarchy_from_param$5(final PyFrame frame, final ThreadState ts) {
        frame.setline(36);
        // For the plain ';' pattern, re.split splits like str.split: 'a;b;c' gives ['a','b','c']
        // and 'a;' gives ['a','']. An empty or falsy value skips the split and gives an empty
        // list.
        PyObject result = frame.getlocal(0).__nonzero__() ? frame.getglobal("re").__getattr__("split").__call__(ts, PyString.fromInterned(";"), frame.getlocal(0)) : new PyList(new PyObject[]{});
        frame.f_lasti = -1;
        return result;
    }

    /**
     * Chains the two steps above, so the split never sees None, because get_prefix_param turns a
     * missing value into ''. A prefix of 'a;b' gives ['a','b'], and no prefix gives [].
     */
    public PyObject get_prefix_array$6(final PyFrame frame, final ThreadState ts) {
        frame.setline(39);
        frame.setlocal(1, frame.getglobal("get_prefix_param").__call__(ts, frame.getlocal(0)));
        frame.setline(40);
        PyObject result = frame.getglobal("get_hierarchy_from_param").__call__(ts, frame.getlocal(1));
        frame.f_lasti = -1;
        return result;
    }

    /**
     * Takes a hierarchy list, not an event, and returns its deepest node, or '' when it is empty.
     * The first two branches both pick the last element for their lengths: ['a','b'] gives 'b' and
     * ['a'] gives 'a'.
     */
    public PyObject get_suite_name$7(final PyFrame frame, final ThreadState ts) {
        frame.setline(43);
        if (frame.getglobal("len").__call__(ts, frame.getlocal(0))._gt(Py.newInteger(1)).__nonzero__()) {
            frame.setline(44);
            PyObject result = frame.getlocal(0).__getitem__(Py.newInteger(-1));
            frame.f_lasti = -1;
            return result;
        } else {
            frame.setline(45);
            if (frame.getglobal("len").__call__(ts, frame.getlocal(0))._eq(Py.newInteger(1)).__nonzero__()) {
                frame.setline(46);
                PyObject result = frame.getlocal(0).__getitem__(Py.newInteger(0));
                frame.f_lasti = -1;
                return result;
            } else {
                frame.setline(48);
                PyObject result = PyString.fromInterned("");
                frame.f_lasti = -1;
                return result;
            }
        }
    }

    /**
     * Returns the node just above the deepest one, or '' when there are fewer than two nodes;
     * ['a','b','c'] gives 'b' and ['a'] gives ''.
     */
    public PyObject get_parent_suite$8(final PyFrame frame, final ThreadState ts) {
        frame.setline(51);
        if (frame.getglobal("len").__call__(ts, frame.getlocal(0))._gt(Py.newInteger(1)).__nonzero__()) {
            frame.setline(52);
            PyObject result = frame.getlocal(0).__getitem__(Py.newInteger(-2));
            frame.f_lasti = -1;
            return result;
        } else {
            frame.setline(54);
            PyObject result = PyString.fromInterned("");
            frame.f_lasti = -1;
            return result;
        }
    }

    public PyObject get_hierarchy$9(final PyFrame frame, final ThreadState ts) {
        frame.setline(57);
        if (frame.getlocal(0).__nonzero__()) {
            frame.setline(58);
            PyObject result = frame.getlocal(0).__getattr__("get").__call__(ts, PyString.fromInterned("@hierarchy"));
            frame.f_lasti = -1;
            return result;
        } else {
            frame.setline(60);
            PyObject result = new PyList(new PyObject[]{});
            frame.f_lasti = -1;
            return result;
        }
    }

    /**
     * Builds a prefix string from the first level nodes of the event's hierarchy, joined with the
     * same ';' that get_hierarchy_from_param splits on, so the result can be sent back as a prefix
     * parameter as long as no node contains ';'.
     */
    public PyObject get_prefix_from_hierarchy$10(final PyFrame frame, final ThreadState ts) {
        frame.setline(63);
        frame.setlocal(2, frame.getglobal("get_hierarchy").__call__(ts, frame.getlocal(0)));
        frame.setline(64);
        if (frame.getlocal(1)._ge(frame.getlocal(2)).__nonzero__()) {
            frame.setline(65);
            PyObject result = PyString.fromInterned(";").__getattr__("join").__call__(ts, frame.getlocal(2));
            frame.f_lasti = -1;
            return result;
        } else {
            frame.setline(67);
            // Hierarchy ['a','b','c'] with level 2 gives 'a;b'; a level past the end slices to the
            // whole list and gives 'a;b;c', and level 0 gives ''.
            PyObject result = PyString.fromInterned(";").__getattr__("join").__call__(ts, frame.getlocal(2).__getslice__(null, frame.getlocal(1), null));
            frame.f_lasti = -1;
            return result;
        }
    }

    /**
     * True only for a truthy event whose type attribute equals 'functionalResult'; a None event
     * gives False without the attribute being read.
     */
    public PyObject is_functional_result$11(final PyFrame frame, final ThreadState ts) {
        frame.setline(70);
        if (frame.getlocal(0).__nonzero__()) {
            frame.setline(71);
            PyObject result = frame.getlocal(0).__getattr__("type")._eq(PyString.fromInterned("functionalResult"));
            frame.f_lasti = -1;
            return result;
        } else {
            frame.setline(73);
            PyObject result = frame.getglobal("False");
            frame.f_lasti = -1;
            return result;
        }
    }

    public PyObject is_performance_result$12(final PyFrame frame, final ThreadState ts) {
        frame.setline(76);
        if (frame.getlocal(0).__nonzero__()) {
            frame.setline(77);
            PyObject result = frame.getlocal(0).__getattr__("type")._eq(PyString.fromInterned("performanceResult"));
            frame.f_lasti = -1;
            return result;
        } else {
            frame.setline(79);
            PyObject result = frame.getglobal("False");
            frame.f_lasti = -1;
            return result;
        }
    }

    /**
     * For each code object, the first argument is the count of positional parameters and the name
     * array lists the local slots in order, so getlocal(0) is the first parameter and later slots
     * hold the function's other locals. Reordering a name array shifts those slots under the
     * getlocal calls above. The id after self is the case that call_function dispatches to.
     */
    public hierarchy$py(final String filename) {
        self = this;
        f$0 = Py.newCode(0, new String[]{}, filename, "<module>", 0, false, false, self, 0, null, null, 0, 4096);
        prefix_within_hierarchy$1 = Py.newCode(2, new String[]{"event", "prefix_array", "hierarchy", "result"}, filename, "prefix_within_hierarchy", 6, false, false, self, 1, null, null, 0, 4097);
        next_node_in_hierarchy$2 = Py.newCode(2, new String[]{"event", "prefix_array", "hierarchy", "level"}, filename, "next_node_in_hierarchy", 14, false, false, self, 2, null, null, 0, 4097);
        can_drill_down$3 = Py.newCode(2, new String[]{"event", "prefix_array", "hierarchy", "level"}, filename, "can_drill_down", 23, false, false, self, 3, null, null, 0, 4097);
        get_prefix_param$4 = Py.newCode(1, new String[]{"query_parameters"}, filename, "get_prefix_param", 32, false, false, self, 4, null, null, 0, 4097);
        get_hierarchy_from_param$5 = Py.newCode(1, new String[]{"param"}, filename, "get_hierarchy_from_param", 35, false, false, self, 5, null, null, 0, 4097);
        get_prefix_array$6 = Py.newCode(1, new String[]{"query_parameters", "prefix_param"}, filename, "get_prefix_array", 38, false, false, self, 6, null, null, 0, 4097);
        get_suite_name$7 = Py.newCode(1, new String[]{"hierarchy"}, filename, "get_suite_name", 42, false, false, self, 7, null, null, 0, 4097);
        get_parent_suite$8 = Py.newCode(1, new String[]{"hierarchy"}, filename, "get_parent_suite", 50, false, false, self, 8, null, null, 0, 4097);
        get_hierarchy$9 = Py.newCode(1, new String[]{"event"}, filename, "get_hierarchy", 56, false, false, self, 9, null, null, 0, 4097);
        get_prefix_from_hierarchy$10 = Py.newCode(2, new String[]{"event", "level", "hierarchy"}, filename, "get_prefix_from_hierarchy", 62, false, false, self, 10, null, null, 0, 4097);
        is_functional_result$11 = Py.newCode(1, new String[]{"event"}, filename, "is_functional_result", 69, false, false, self, 11, null, null, 0, 4097);
        is_performance_result$12 = Py.newCode(1, new String[]{"event"}, filename, "is_performance_result", 75, false, false, self, 12, null, null, 0, 4097);
    }
}
