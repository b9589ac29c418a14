/*
 * Collects the containers that belong to one application root: the root is fixed at construction,
 * and add sorts each later container into the root-clone list or the PDB list. The getters return
 * the live lists, so a caller's changes to them change this object.
 */
package oracle.upgrade.commons.collect;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM129;
import oracle.commonx.pojos.Container;

public class AppCon {

    private final Container appRoot;
    private final List<Container> appPDBs = new ArrayList<>();
    private final List<Container> appPdbRootClones = new ArrayList<>();

    public AppCon(Container appRoot) {
        this.appRoot = appRoot;
    }

    public void add(Container container) throws COM129 {
        // An application root whose root container ID is present is not rejected; it goes on to
        // the clone check and, unless it is a clone, lands in the PDB list.
        if (container.isApplicationRoot() && !container.getApplicationRootConID().isPresent()) {
            throw new COM129(container.getName());
        } else if (container.isApplicationRootClone()) {
            this.appPdbRootClones.add(container);
        } else {
            this.appPDBs.add(container);
        }


    }

    public Container getAppRoot() {
        return appRoot;
    }

    public List<Container> getAppPdbs() {
        return appPDBs;
    }

    public List<Container> getAppPdbRootClones() {
        return appPdbRootClones;
    }

    @Override
    public String toString() {
        return "AppCon {appRoot [" + appRoot + "] appPDBs " + appPDBs + " appPdbRootClones " + appPdbRootClones + "}";
    }
}
