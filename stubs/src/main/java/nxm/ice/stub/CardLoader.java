package nxm.ice.stub;

// Stands in for the card's Java processor loading a firmware image: it loads IceJVM, IceHW and the
// images itself and rewrites with ASM every GETSTATIC/PUTSTATIC of the IceJVM port fields, every
// call of getObjectAt and every int field of the IceHW structs into calls of Port, so that the
// unchanged image runs against a Card.

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class CardLoader extends ClassLoader implements Opcodes {
	static final String PORT = "nxm/ice/stub/Port", OBJ = "(ILjava/lang/Class;)Ljava/lang/Object;";
	static final Set<String> FIELDS = Set.of("saddr", "sdata", "maddr", "mdata", "ioadr", "ioctl");
	static final String OWN = "nxm\\.ice\\.lib\\.(IceJVM|IceHW(\\$\\w+)?|IcePIC7|IcePIC8|IcePM|IceV6M|IceK8M|IceK8P|IceIOM|IceGPS|IceNIO|IceNVM|IceNVME|IceMC)|nxm\\.ice\\.stub\\.Port";
	private final Map<String,Integer> offsets = new HashMap<>();

	CardLoader(Card card) {
		super(CardLoader.class.getClassLoader());
		structs();
		try { loadClass("nxm.ice.stub.Port").getField("card").set(null, card); }
		catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
	}

	int offset(String owner, String field) {
		Integer o = offsets.get(owner + "." + field);
		if (o == null) throw new IllegalArgumentException(owner + "." + field);
		return o;
	}

	@Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null && name.matches(OWN)) c = findClass(name);
			if (c == null) return super.loadClass(name, resolve);
			if (resolve) resolveClass(c);
			return c;
		}
	}

	@Override protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] b = bytes(name.replace('.', '/'));
		if (!name.endsWith(".Port")) b = rewrite(b);
		return defineClass(name, b, 0, b.length);
	}

	private byte[] bytes(String name) throws ClassNotFoundException {
		try (InputStream in = getParent().getResourceAsStream(name + ".class")) {
			if (in == null) throw new ClassNotFoundException(name);
			return in.readAllBytes();
		} catch (IOException e) { throw new ClassNotFoundException(name, e); }
	}

	/** Byte offsets of the int fields of the IceHW structs: the IceHW constant PREFIX_NAME (FTT_, TB_) if there is one, else 4 per field in order. */
	private void structs() {
		try {
			Map<String,Integer> cons = new HashMap<>();
			Map<String,Boolean> inner = new HashMap<>();
			new ClassReader(bytes("nxm/ice/lib/IceHW")).accept(new ClassVisitor(ASM9) {
				@Override public FieldVisitor visitField(int a, String n, String d, String s, Object v) {
					if (v instanceof Integer) cons.put(n, (Integer) v);
					return null;
				}
				@Override public void visitInnerClass(String n, String o, String i, int a) {
					if (n.startsWith("nxm/ice/lib/IceHW$")) inner.put(n, true);
				}
			}, ClassReader.SKIP_CODE);
			for (String cls : inner.keySet()) {
				String pre = cls.substring(cls.indexOf('$') + 1).replace("Struct", "").toUpperCase() + "_";
				new ClassReader(bytes(cls)).accept(new ClassVisitor(ASM9) {
					int k;
					@Override public FieldVisitor visitField(int a, String n, String d, String s, Object v) {
						Integer c = cons.get(pre + n.toUpperCase());
						if (d.equals("I")) offsets.put(cls + "." + n, c != null && !pre.equals("DMA_") ? c : 4 * k);
						k++;
						return null;
					}
				}, ClassReader.SKIP_CODE);
			}
		} catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
	}

	private byte[] rewrite(byte[] b) {
		ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		new ClassReader(b).accept(new ClassVisitor(ASM9, w) {
			@Override public MethodVisitor visitMethod(int a, String n, String d, String s, String[] e) {
				return new Redirect(super.visitMethod(a, n, d, s, e));
			}
		}, 0);
		return w.toByteArray();
	}

	/** Rewrites one method; a getObjectAt call is held back until the CHECKCAST that follows it names the struct class. */
	private class Redirect extends MethodVisitor {
		boolean held;

		Redirect(MethodVisitor mv) { super(ASM9, mv); }

		void flush(Type t) {
			if (!held) return;
			held = false;
			super.visitLdcInsn(t);
			super.visitMethodInsn(INVOKESTATIC, PORT, "obj", OBJ, false);
		}
		void flush() { flush(Type.getType(Object.class)); }

		@Override public void visitFieldInsn(int op, String owner, String name, String desc) {
			flush();
			if ((op == GETSTATIC || op == PUTSTATIC) && FIELDS.contains(name) && desc.equals("I") && owner.startsWith("nxm/ice/lib/Ice")) {
				super.visitMethodInsn(INVOKESTATIC, PORT, (op == GETSTATIC ? "get" : "set") + name, op == GETSTATIC ? "()I" : "(I)V", false);
				return;
			}
			Integer off = offsets.get(owner + "." + name);
			if (off != null && (op == GETFIELD || op == PUTFIELD)) {
				super.visitLdcInsn(off);
				if (op == GETFIELD) super.visitMethodInsn(INVOKESTATIC, PORT, "gf", "(Ljava/lang/Object;I)I", false);
				else super.visitMethodInsn(INVOKESTATIC, PORT, "pf", "(Ljava/lang/Object;II)V", false);
				return;
			}
			super.visitFieldInsn(op, owner, name, desc);
		}
		@Override public void visitMethodInsn(int op, String owner, String name, String desc, boolean itf) {
			flush();
			if (op == INVOKESTATIC && name.equals("getObjectAt") && desc.equals("(I)Ljava/lang/Object;")) held = true;
			else super.visitMethodInsn(op, owner, name, desc, itf);
		}
		@Override public void visitTypeInsn(int op, String type) {
			if (op == CHECKCAST) flush(Type.getObjectType(type)); else flush();
			super.visitTypeInsn(op, type);
		}
		@Override public void visitInsn(int op) { flush(); super.visitInsn(op); }
		@Override public void visitIntInsn(int op, int v) { flush(); super.visitIntInsn(op, v); }
		@Override public void visitVarInsn(int op, int v) { flush(); super.visitVarInsn(op, v); }
		@Override public void visitJumpInsn(int op, Label l) { flush(); super.visitJumpInsn(op, l); }
		@Override public void visitLabel(Label l) { flush(); super.visitLabel(l); }
		@Override public void visitLdcInsn(Object v) { flush(); super.visitLdcInsn(v); }
		@Override public void visitIincInsn(int v, int i) { flush(); super.visitIincInsn(v, i); }
		@Override public void visitTableSwitchInsn(int lo, int hi, Label d, Label... l) { flush(); super.visitTableSwitchInsn(lo, hi, d, l); }
		@Override public void visitLookupSwitchInsn(Label d, int[] k, Label[] l) { flush(); super.visitLookupSwitchInsn(d, k, l); }
		@Override public void visitMultiANewArrayInsn(String d, int n) { flush(); super.visitMultiANewArrayInsn(d, n); }
		@Override public void visitInvokeDynamicInsn(String n, String d, Handle h, Object... a) { flush(); super.visitInvokeDynamicInsn(n, d, h, a); }
		@Override public void visitFrame(int t, int nl, Object[] l, int ns, Object[] s) { flush(); super.visitFrame(t, nl, l, ns, s); }
	}
}
