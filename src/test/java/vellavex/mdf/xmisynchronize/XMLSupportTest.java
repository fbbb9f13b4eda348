package vellavex.mdf.xmisynchronize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class XMLSupportTest {

	@Test
	void writesIndentedElementsAndEscapesValueText() throws IOException {
		XMLSupport support = new XMLSupport(true);
		StringWriter out = new StringWriter();
		support.appendOpenElement(out, "a", Collections.singletonMap("k", "v"), true);
		support.appendValueElement(out, "b", null, "x<y & \"z\"", true);
		support.appendCloseElement(out, "a", true);

		assertEquals("<a k=\"v\">\t<b>x&lt;y &amp; &quot;z&quot;</b></a>", out.toString());
	}
}
