/*
 * Builds a list of Actualite objects from a SAX stream. The three callbacks share state:
 * startElement opens a new list, a new item, or a fresh text buffer. characters appends text into
 * that buffer, and endElement copies the buffered text into the current item according to the tag
 * name. An isImg flag limits "src" and "alt" to their place inside an "img" element. The result is
 * read with getActualitesListe after parsing ends.
 */
package com.lanlevio.acticall.manager.xml;

import android.util.Log;

import com.lanlevio.acticall.manager.model.Actualite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ActualiteParser extends DefaultHandler {
    private Actualite actualite;
    private ArrayList<Actualite> actualitesListe;
    /**
     * Holds the text of the leaf element being read. It is recreated at each non-container start
     * tag, so only the innermost element's text is collected.
     */
    private StringBuffer buffer;
    /**
     * True between the start and end of an "img" element.
     */
    private boolean isImg;

    
    /**
     * Tag names are compared with equalsIgnoreCase, so "Titre" and "TITRE" match as well.
     */
    private final String ACTUALITES = "actualites";
    private final String ACTUALITE = "actualite";
    private final String ID = "id";
    private final String FILIALE = "filiale";
    private final String SITE = "site";
    private final String DATE = "date";
    private final String TITRE = "titre";
    private final String CHAPO = "chapo";
    private final String IMG = "img";
    private final String SRC = "src";
    private final String ALT = "alt";
    private final String CONTENU = "contenu";

    
    @Override
    public void startElement(String uri, String localName,String name, Attributes attributes) throws SAXException {
        // The container tags do not reset the buffer; only leaf tags and "img" do.
        if (localName.equalsIgnoreCase(ACTUALITES)){
            actualitesListe = new ArrayList<Actualite>();
        } else if (localName.equalsIgnoreCase(ACTUALITE)){
                actualite = new Actualite();
        } else {
            buffer = new StringBuffer();
            if (localName.equalsIgnoreCase(IMG)){
                isImg = true;
            }
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equalsIgnoreCase(ACTUALITE)){
            // The item is added only at its closing tag, so an "actualite" outside any
            // "actualites" element meets a null list.
            actualitesListe.add(actualite);
        } else if (localName.equalsIgnoreCase(ID)){
            // Integer.parseInt throws NumberFormatException on non-digits or surrounding
            // whitespace. That is not a SAXException and is not caught here.
            int id = Integer.parseInt(buffer.toString());
            actualite.setId(id);
        } else if (localName.equalsIgnoreCase(FILIALE)){
            actualite.setFiliale(buffer.toString());
        } else if (localName.equalsIgnoreCase(SITE)){
            actualite.setSite(buffer.toString());
        } else if (localName.equalsIgnoreCase(DATE)){
            try {
                // The expected format has a space and no milliseconds, and an unparseable value
                // falls back to the current time.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = (formatter.parse(buffer.toString()));
                actualite.setDate(date);
            } catch (ParseException e) {
                Log.e(ActualiteParser.class.getSimpleName(), e.getMessage());
                actualite.setDate(new Date());
            }
        } else if (localName.equalsIgnoreCase(TITRE)){
            actualite.setTitre(buffer.toString());
        } else if (localName.equalsIgnoreCase(CHAPO)){
            actualite.setChapo(buffer.toString());
        } else if (localName.equalsIgnoreCase(IMG)) {
            isImg = false;
        } else if (isImg && localName.equalsIgnoreCase(SRC)) {
            actualite.setImgSrc(buffer.toString());
        } else if (isImg && localName.equalsIgnoreCase(ALT)) {
            actualite.setImgAlt(buffer.toString());
        } else if (localName.equalsIgnoreCase(CONTENU)) {
            actualite.setContenu(buffer.toString());
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String lecture = new String(ch, start, length);
        // SAX may deliver one text node in several chunks, hence append. Text arriving before the
        // first leaf tag is dropped because buffer is still null.
        if (buffer != null) buffer.append(lecture);
    }

    /**
     * Returns null if no "actualites" element was seen.
     */
    public ArrayList<Actualite> getActualitesListe() {
        return actualitesListe;
    }
      
}
