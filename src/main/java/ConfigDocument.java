/*
 * Swing document model for a text field. It rejects any insertion that contains a character
 * outside chars. After each accepted insert or removal, it calls the given Config setter by
 * reflection with the field's complete text, so the Config tracks every keystroke.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

// ConfigDocument -- accept only the given characters and pass the text to a Config setter

class ConfigDocument extends PlainDocument {

// PRIVATES

    private Config config;
    private Method method;
    private String chars;

// CONSTRUCTOR

    public ConfigDocument(Config config,Method method,String chars) {
	this.config=config;
	this.method=method;
	this.chars=chars;
    }

// INHERITS

    public void insertString(int pos,String text,AttributeSet as) throws BadLocationException {
	for (int i=0;i<text.length();i++)
	    if (chars.indexOf(text.charAt(i))==-1)
		return;

	// With chars "0123456789", pasting "12a" is refused whole, because the check above returns
	// before anything is inserted.
	super.insertString(pos,text,as);
	try {
	    method.invoke(config, new Object[] {getText(0,getLength())});
	} catch (InvocationTargetException ite) {ShareFiles.logExceptionAndExit(ite);}
	catch (IllegalAccessException iae)      {ShareFiles.logExceptionAndExit(iae);}
    }

    public void remove(int offset,int length) throws BadLocationException {
	super.remove(offset,length);
	try {
	    // Removals are not filtered, so the setter may receive the remaining text empty.
	    method.invoke(config, new Object[] {getText(0,getLength())});
	} catch (InvocationTargetException ite) {ShareFiles.logExceptionAndExit(ite);}
	catch (IllegalAccessException iae)      {ShareFiles.logExceptionAndExit(iae);}
    }
}
