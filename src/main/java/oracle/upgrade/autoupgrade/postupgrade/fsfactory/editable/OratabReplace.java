/*
 * Rewrites the oratab lines for the database name and the instance name so they point at the
 * target home instead of the source home, and registers an undo step that can restore the old
 * lines. continueExecution requires both paths to be set and treats a missing file as success.
 * replaceLines edits the lines it reads in place. Only when a line changed is the undo step stored
 * on the job and the file written back. An IOException is logged, recorded under the instance name
 * and reported as false.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class OratabReplace implements Editable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Instance instance;
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final UpgradeJob job;
    private Path fileToUpdate = null;
    private Path referencePath = null;


    public OratabReplace(UpgLogger logger, UpgradeConfig uc, Instance instance, UpgradeJob job) {
        this.logger = logger;
        this.uc = uc;
        this.instance = instance;
        this.job = job;
    }

    /**
     * Maps each old prefix of the form name:sourceHome to name:targetHome. Equal database and
     * instance names collapse into one entry.
     */
    private Map<String,String> createDeltas(){
        Map<String,String> forwardDeltas = new HashMap<>();
        forwardDeltas.put(
                String.format("%s:%s", uc.getDbName(), uc.getSourceHome()),
                String.format("%s:%s",uc.getDbName(), uc.getTargetHome()));

        forwardDeltas.put(
                String.format("%s:%s",instance.getInstanceName(),uc.getSourceHome()),
                String.format("%s:%s",instance.getInstanceName(), uc.getTargetHome()));
        return Collections.unmodifiableMap(forwardDeltas);
    }

    private void saveUndoRecord(Map<String,String> changesVector)
    {
        logger.info(lang.entxt("START"));

        // Chooses a local or a remote line-replace undo; the remote one also carries the host
        // name.
        boolean local = instance.isLocalNode(uc.getSID());
        String fileId = "oratab";
        Undoable undoable;
        if (local) {
            undoable =
                UndoFactory.newLocalLineReplace(
                    changesVector,
                    referencePath,
                    fileId);

        } else {
            undoable =
                UndoFactory.newRemoteLineReplace(
                    changesVector,
                    referencePath,
                    instance.getHostName(),
                    fileId);
        }
        job.addUndoableStep(instance.getInstanceName(), undoable);
        logger.info(lang.entxt("END"));
    }

    @Override public boolean continueExecution() {
        logger.info(lang.entxt("START"));
        // Both setters must be called first, or this step fails with NullPointerException. The
        // reference path is used only by the undo record.
        Objects.requireNonNull(fileToUpdate);
        Objects.requireNonNull(referencePath);
        //if it doesn't exist then we're done its happy
        if(! Files.exists(fileToUpdate)){
            logger.info(lang.entxt("FILE_DOES_NOT_EXIST",fileToUpdate.toString()));
            return true;
        }
        logger.info(lang.entxt("FILE_IS_PRESENT",fileToUpdate.toString()));

        try{
            List<String> content = Files.readAllLines(fileToUpdate,StandardCharsets.UTF_8);
            logger.info(lang.entxt("FILE_IS_CONTENT",content.size(),fileToUpdate.toString()));

            Map<String, String> changesVector = replaceLines(content);
            // Nothing matched, so no undo step is registered and the file is left unwritten.
            if (changesVector.size() == 0) {
                return true;
            }
            // The undo step is registered before the write, so it is on the job even if
            // Files.write throws.
            saveUndoRecord(changesVector);
            Files.write(fileToUpdate, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            exceptionMap.put(instance.getInstanceName(), e);
            return false;
        }
        logger.info(lang.entxt("END"));
        return true;
    }

    private Map<String,String> replaceLines(List<String> content) {
        logger.info(lang.entxt("START"));

        Map<String,String> forwardDeltas = createDeltas();
        Map<String,String> changesVector = new HashMap<>();
        for(int i=0;i<content.size();i++){
            String currentLine = content.get(i);
            for(Map.Entry<String,String> delta : forwardDeltas.entrySet()){
                if(!currentLine.startsWith(delta.getKey())){
                    continue;
                }
                // String.replace swaps every occurrence of the key in the line, not only the
                // prefix. With dbName DB1, source home /s and target home /t, the line DB1:/s:N
                // becomes DB1:/t:N.
                String newLine = currentLine.replace(delta.getKey(),delta.getValue());
                content.set(i,newLine);
                // Stored as new line to old line, the direction an undo needs to turn the
                // replacement back.
                changesVector.put(newLine,currentLine);
                logger.info(lang.entxt("OTR_M1",currentLine,newLine));
            }
            // Scanning stops once the number of distinct changed lines equals the number of keys.
            // Identical new lines share one entry, so duplicates keep the scan going.
            if(forwardDeltas.size() == changesVector.size()){
                break;
            }
        }
        logger.info(lang.entxt("END"));
        //don't let third parties modify our data
        return Collections.unmodifiableMap(changesVector);
    }

    @Override public Map<String, Exception> exceptions()
    {
        return exceptionMap;
    }

    @Override public void setFileToUpdate(Path inputPath)
    {
        fileToUpdate = inputPath;
    }

    @Override public void setReferencePath(Path path)
    {
        referencePath = path;
    }
}
