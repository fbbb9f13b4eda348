package test.library;

import java.util.*;
import org.junit.jupiter.api.Test;
import ru.jallezo.mdf.ext.*;
import ru.jallezo.mdf.ext.event.*;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import test.library.impl.LibraryPackageImpl;

class ScratchProbeTest {
	static void p(String s, Runnable r) {
		try { r.run(); System.out.println("PROBE " + s + " OK"); } catch (Throwable t) { System.out.println("PROBE " + s + " EXC " + t); StackTraceElement[] st = t.getStackTrace(); for (int i = 0; i < Math.min(6, st.length); i++) System.out.println("   " + st[i]); }
	}
	@Test
	void probe() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		MDFUndoManager undo = new MDFUndoManager(pkg);
		pkg.addUndoManager(undo);
		pkg.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.IMMEDIATE);
		Shelf s1 = pkg.getShelf().createShelf();
		Shelf s2 = pkg.getShelf().createShelf();
		Book b = pkg.getBook().createBook();
		List<String> ev = new ArrayList<>();
		b.addMDFFeatureListener(new MDFFeatureListener() {
			public void propertyChanged(MDFFeatureEvent e) { ev.add(e.getType() + ":" + e.getFeatureName()); }
			public void removed(MDFFeatureEvent e) { ev.add("removed"); }
			public void created(MDFFeatureEvent e) { ev.add("created"); }
		});
		p("add to s1", () -> s1.getBooks().add(b));
		p("add to s2 while in s1", () -> s2.getBooks().add(b));
		System.out.println("PROBE s1=" + s1.getBooks() + " s2=" + s2.getBooks() + " comp=" + b.refImmediateComposite());
		p("set title no op", () -> { undo.beginOperation(); b.setTitle("X"); undo.endOperation(); });
		System.out.println("PROBE per-object events " + ev);
		p("remove from list", () -> { undo.beginOperation(); b.getShelf().getBooks().remove(b); undo.endOperation(); });
		System.out.println("PROBE roots " + pkg.getRoots().size() + " comp=" + b.refImmediateComposite());
		p("undo remove", () -> undo.undo());
		System.out.println("PROBE after undo comp=" + b.refImmediateComposite());
		p("refDelete b", () -> { undo.beginOperation(); b.refDelete(); undo.endOperation(); });
		p("access deleted", () -> System.out.println("PROBE title " + b.getTitle()));
		p("isRemoved", () -> System.out.println("PROBE removed " + b.refIsRemoved()));
		p("undo delete", () -> undo.undo());
		p("access after undo", () -> System.out.println("PROBE title " + b.getTitle() + " removed=" + b.refIsRemoved() + " comp=" + b.refImmediateComposite()+ " all=" + pkg.getBook().refAllOfClass().size()));
		p("byuuid", () -> System.out.println("PROBE byuuid " + (pkg.getElementByUUID(b.getUUID()) == b)));
		p("refGetValue shelf", () -> System.out.println("PROBE " + b.refGetValue("shelf")));
		p("refSetValue", () -> b.refSetValue("title", "Y"));
		p("wrong type add", () -> ((List) s1.getBooks()).add(s2));
		p("duplicate add", () -> s1.getBooks().add(b));
		p("null add", () -> s1.getBooks().add(null));
		p("refDelete shelf nested op undo", () -> { undo.beginOperation(); s1.refDelete(); s2.refDelete(); undo.endOperation(); undo.undo(); });
		System.out.println("PROBE roots after " + pkg.getRoots().size() + " books " + s1.getBooks() + s2.getBooks());
		p("execAsOperation", () -> { try (var c = pkg.execAsOperation()) { b.setTitle("Z"); } });
		p("canUndo", () -> System.out.println("PROBE canUndo " + undo.canUndo()));
		p("refOutermostPackage", () -> System.out.println("PROBE " + (b.refOutermostPackage() == pkg)));
		p("getElementByXmiId", () -> System.out.println("PROBE xmi " + b.getXMIID()));
		p("MDFObject create abstract", () -> pkg.create(Item.class));
		p("refCreateInstance", () -> System.out.println("PROBE " + pkg.getBook().refCreateInstance(null)));
		p("refMetaObject of pkg", () -> System.out.println("PROBE " + pkg.refMetaObject()));
		p("refAllOfType item", () -> System.out.println("PROBE " + pkg.getItem().refAllOfType().size()));
		p("refGetValue by metaobject", () -> System.out.println("PROBE " + b.refGetValue((javax.jmi.reflect.RefObject) null)));
	}
}
