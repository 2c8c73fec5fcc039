package com.dorvira.common.ui.binding.swt.adapter;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.ui.binding.util.HtmlDecoder;
import com.dorvira.common.ui.binding.util.HtmlEncoder;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Binds a StyledText component to Objects wrapped in a ValueModel.
 * The StyledText can display only subset of HTML tags (defined in [Extended]StyledText).
 * The Objects wrapped by ValueModel are assuemd to contain HTML-enabled String. This
 * String is subsequently converted to StyledText-compatible representation.
 *
 * <p>
 * For example on model side there's an String "<b>quip</b> and <i>baggage</i>", on
 * view side there will be displayed text "quip and baggage" with "quip" shown as bold,
 * and "baggage" shown as italic.
 * </p>
 *
 * @see ExtendedStyledText
 * @see TextAdapter
 *
 */
public class StyledTextAdapter {

	/**
	 * These tags are what convertTextToValue writes; the parser reads any i, b or br element,
	 * whatever its spelling.
	 */
	private static String HTML_BR            = "<br/>";
	private static String HTML_BOLD_BEGIN    = "<b>";
	private static String HTML_BOLD_END      = "</b>";
	private static String HTML_ITALIC_BEGIN  = "<i>";
	private static String HTML_ITALIC_END    = "</i>";

	/**
	 *	Wraps a StyledText information converted from HTML and OO-enabled view representation
	 *	of this information
	 */
	private class HTMLRepresentation {
		String _text;
		StyleRange[] _ranges;

		public HTMLRepresentation(List ranges, StringBuffer buf) {
			_ranges = new StyleRange[ranges.size()];
			// The presized array is filled and returned, so every list element must be a
			// StyleRange or toArray throws ArrayStoreException.
			_ranges = (StyleRange[]) ranges.toArray(_ranges);
			_text = buf.toString();
		}

		public String getText() {
			return _text;
		}

		public StyleRange[] getStyledRanges() {
			return _ranges;
		}
	}

	// Fields ******************************************************

	private StyledText _textComponent;
	private ValueModel _valueModel;

	// Listener Management ****************************************

	/**
	 * Observes changes in the StyledText component and propagates
	 * them to the ValueModel.<br>
	 *
	 * We do not listen to StylRange modifications
	 */
	private ExtendedModifyListener _componentListener =
		new ExtendedModifyListener() {
		/* (non-Javadoc)
		 * @see org.eclipse.swt.custom.ExtendedModifyListener#modifyText(org.eclipse.swt.custom.ExtendedModifyEvent)
		 */
		public void modifyText(ExtendedModifyEvent e) {
			update();
		}
	};

	/**
	 *
	 * Observes changes in the StyledText's StyleRange objects and propagates
	 * them to the ValueModel together with the component text.
	 *
	 * @see ExtendedModifyListener for full scale of the text handling
	 * @see StyleModifyListener for details
	 */
	private StyleModifyListener _componentStyleListener =
		new StyleModifyListener() {
		public void modifiedStyle() {
			update();
		}
	};

	/**
	 * Performs interface between StyledText and UI-agnostic valueModel
	 */
	private void update() {
		String text = _textComponent.getText();

		// Returns early when the model holds no value and the widget is empty, so a no-op edit
		// leaves null as null instead of turning it into "".
		if ( (_valueModel.getValue() == null || _valueModel.getValue().toString() == null)
				&& (text.length() == 0)) {
			return;
		}

		// The model listener is detached while writing, so the model's own change event does not
		// rewrite the widget text and styles during typing.
		_valueModel.removeValueChangeListener(_modelListener);
		_valueModel.setValue(convertTextToValue(_textComponent));
		_valueModel.addValueChangeListener(_modelListener);
	}

	/**
	 * Observes changes made in the model and updates the SWT component.
	 */
	private PropertyChangeListener _modelListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (_textComponent.isDisposed()) {
				unadapt();
				return;
			}
			// The widget listener is detached while text and styles are replaced, so this
			// model-driven refresh is not written back into the model.
			_textComponent.removeExtendedModifyListener(_componentListener);

			HTMLRepresentation rep = convertValueToHTMLRepresentation(evt.getNewValue());
			_textComponent.setText(rep.getText());
			_textComponent.setStyleRanges(rep.getStyledRanges());

			_textComponent.addExtendedModifyListener(_componentListener);
		}
	};

	// Instance Creation **********************************************

	/**
	 * Constructor for StyledTextAdapter. Handle stylable text using valueModel
	 */
	public StyledTextAdapter(StyledText textComponent, ValueModel valueModel) {
		_textComponent = textComponent;
		_valueModel   = valueModel;

		// The initial text is set before any listener is attached, so filling the widget does not
		// push a value back into the model.
		HTMLRepresentation rep = convertValueToHTMLRepresentation(valueModel.getValue());
		_textComponent.setText(rep.getText());
		_textComponent.setStyleRanges(rep.getStyledRanges());

		_valueModel.addValueChangeListener(_modelListener);
		_textComponent.addExtendedModifyListener(_componentListener);
		if (_textComponent instanceof ExtendedStyledText) {
			((ExtendedStyledText) _textComponent).addStyleModificationListener(_componentStyleListener);
		}

		DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				unadapt();
			}
		};
		_textComponent.addDisposeListener(disposeListener);
		// Keeps the dispose listener retrievable from the widget under this key.
		_textComponent.setData("DISPOSE_LISTENER_KEY", disposeListener);
	}

	StyledTextAdapter() {
	}

	// Helpers **********************************************************

	/**
	 *
	 * Converts StyledText to to its HTML representation.
	 *
	 * @param text text in edit mode at present
	 */
	private Object convertTextToValue(StyledText text) {
		String result = "";

		StyleRange[] ranges = text.getStyleRanges();
		int len = text.getCharCount();
		int cursor = 0;
		// Ranges are taken in array order; text between them is copied unstyled.
		// StyledText.getText(start, end) includes end, hence the "- 1". Example: "ab cd" with a
		// bold range at 3, length 2, gives "ab " then "<b>cd</b>". An empty widget skips the loop
		// and yields "".
		for (int i = 0; cursor < len; ) {
			// there are style ranges left to process
			if ( i < ranges.length) {
				StyleRange range = ranges[i];
				// ranges are expected not to overlap
				if (range.start > cursor) {
					// unstyled text before the next range
					String currentText = text.getText(cursor, range.start - 1);
					result += encode(currentText);
					cursor = range.start;
					// end of section
					continue;
				}

				// the text at the cursor is styled
				if (range.start == cursor) {
					result += transform(text, range);
					cursor += range.length;
					// next round check next range
					i++;
				}
			} else { // no more styles ranges - this is just a normal text
				String currentText = text.getText(cursor, len - 1);
				result += encode(currentText);
				cursor = len;
			}
		}

		// br is EOL
		result = result.replaceAll("\r\n", HTML_BR);
		return result;
	}

	/**
	 *	Converts style range type and copies text to HTML format
	 */
	private String transform(StyledText text, StyleRange range) {
		String begin = "";
		String end = "";

		int style = range.fontStyle;
		if ((style & SWT.BOLD) != 0) {
			begin += HTML_BOLD_BEGIN;
			// End tags are prepended so they close in reverse order: bold plus italic gives
			// "<b><i>text</i></b>".
			end = HTML_BOLD_END + end;
		}

		if ((style & SWT.ITALIC) != 0) {
			begin += HTML_ITALIC_BEGIN;
			end = HTML_ITALIC_END + end;
		}
		// copy text itself and render eol
		String widgetText = encode(text.getText(range.start, range.start + range.length - 1));
		return begin + widgetText.replaceAll("\r\n", HTML_BR) + end;
	}

	/**
	 * Parse the HTML to find styles.  This returns an HTMLRepresentation object with
	 * new text and styles.
	 */
	private HTMLRepresentation convertValueToHTMLRepresentation(Object value) {
		if (value == null) {
			return new HTMLRepresentation(new ArrayList(0), new StringBuffer(0));
		}

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser sp = factory.newSAXParser();

			final StringBuffer buf = new StringBuffer();

			final List ranges = new ArrayList();
			DefaultHandler handler = new DefaultHandler() {

				int index = 0;
				int style = 0;
				int styleNumber = 0;

				public void startElement(String uri, String localName, String qName,
				                         Attributes attributes) throws SAXException  {
					// we support a small subset of html tags
					if (("i".equals(qName) || "b".equals(qName)) && styleNumber > 0 && buf.length() > index) {
						ranges.add(new StyleRange(index, buf.length() - index, null, null, style));
					}
					if ("i".equals(qName)) {
						styleNumber++;
						index = buf.length();
						style = style | SWT.ITALIC;
					} else if ("b".equals(qName)) {
						styleNumber++;
						index = buf.length();
						style = style | SWT.BOLD;
					} else if ("br".equals(qName)) {
						buf.append("\r\n");
					} else if ("&lt;".equals(qName)) {
						buf.append("<");
					} else if ("&gt;".equals(qName)) {
						buf.append(">");
					}
				}

				public void endElement(String uri, String localName,
				                       String qName) throws SAXException {
					if ("i".equals(qName) || "b".equals(qName)) {
						// nested style tags are merged into one range
						if (styleNumber > 1) {
							styleNumber--;
							return;
						}

						ranges.add(new StyleRange(index, buf.length() - index, null, null, style));
						style = 0;
						styleNumber = 0;
					}
				}

				public void characters(char[] ch, int start, int length)
				throws SAXException {
					buf.append(ch, start, length);
				}
			};
			// The value must be well-formed XML. It is wrapped in a single html root because SAX
			// needs exactly one root element.
			sp.parse(new ByteArrayInputStream(new StringBuffer(
			        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html>").append(value).append("</html>").toString().getBytes("UTF-8")),
			                                                             handler);

			return new HTMLRepresentation(ranges, buf);
		} catch (Throwable e) {
			PluginLogManager.getLogger(StyledTextAdapter.class).error(e.getMessage(), e);
		}
		// On any parse failure, the raw value is shown as plain text with its markup visible and
		// no styles.
		return new HTMLRepresentation(new ArrayList(), new StringBuffer().append(value));
	}

	/**
	 * Converts HTML symbols to their safe representation (<,>).
	 */
	private String encode(String s) {
		return HtmlEncoder.encodeText(s);
	}

	/**
	 * Converts HTML symbols back (<,>).
	 */
	private String decode(String s) {
		return HtmlDecoder.decode(s);
	}

	/**
	 * Uninstalls the listener from the model and component.
	 */
	public void unadapt() {
		// Runs on widget disposal, and from the model listener when it finds the widget already
		// disposed.
		_textComponent.removeExtendedModifyListener(_componentListener);
		_valueModel.removeValueChangeListener(_modelListener);
	}
}
