package com.zalvavio.nirvana.nAdminAPI.xml;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Unmarshaller;

/**
 * Reads a realm configuration file, as written by the realm XML export, back into its objects.
 */
public class NirvanaRealmParser {

    private NirvanaRealmParser() {
    }

    /**
     * Reads the given realm XML file.
     *
     * @param fileName the path of the file
     * @return the realm the file holds
     * @throws JAXBException when the file cannot be read or holds no NirvanaRealm element
     */
    public static NirvanaRealm getNirvanaRealm(String fileName) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName(),
                ObjectFactory.class.getClassLoader());
        Unmarshaller unmarshaller = context.createUnmarshaller();
        Object root = JAXBIntrospector.getValue(unmarshaller.unmarshal(new File(fileName)));
        if (!(root instanceof NirvanaRealm)) {
            throw new JAXBException("File " + fileName + " holds no NirvanaRealm element");
        }
        return (NirvanaRealm) root;
    }

}
