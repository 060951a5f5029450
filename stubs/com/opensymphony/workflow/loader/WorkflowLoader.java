// Stand-in for the Jira host: replaces osworkflow 2.7.0's WorkflowLoader (stubs/ comes before the jar) so that a loaded descriptor's getAction(id) also finds the initial actions, as osworkflow 2.8 does (the plugin's DistributeForm looks up the initial action it runs by id). Only what the plugin calls.
package com.opensymphony.workflow.loader;

import com.opensymphony.workflow.InvalidWorkflowDescriptorException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WorkflowLoader {

    /** Parses (validating against the workflow DTD of the jar) and checks a workflow definition. */
    public static WorkflowDescriptor load(final InputStream is)
            throws SAXException, IOException, InvalidWorkflowDescriptorException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        final DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SAXException("Error creating document builder", e);
        }
        builder.setEntityResolver(new DTDEntityResolver());
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(final SAXParseException e) {
            }

            public void error(final SAXParseException e) throws SAXException {
                throw new SAXException("Workflow definition, line " + e.getLineNumber() + ": " + e.getMessage(), e);
            }

            public void fatalError(final SAXParseException e) throws SAXException {
                error(e);
            }
        });
        final Document document = builder.parse(is);
        final WorkflowDescriptor descriptor =
                new Descriptor((Element) document.getElementsByTagName("workflow").item(0));
        descriptor.validate();
        return descriptor;
    }

    /** A descriptor whose action lookup covers the initial actions after the global and step actions. */
    private static final class Descriptor extends WorkflowDescriptor {

        Descriptor(final Element root) {
            super(root);
        }

        @Override
        public ActionDescriptor getAction(final int id) {
            final ActionDescriptor action = super.getAction(id);
            if (action != null) {
                return action;
            }
            for (Object initial : getInitialActions()) {
                if (((ActionDescriptor) initial).getId() == id) {
                    return (ActionDescriptor) initial;
                }
            }
            return null;
        }
    }
}
