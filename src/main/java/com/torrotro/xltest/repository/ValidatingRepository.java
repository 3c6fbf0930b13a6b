/*
 * Wraps another RepositoryService and runs the Validator on items before create, update or
 * createOrUpdate forward them. Reads, queries, moves, copies, renames, deletes and change-set
 * executions all pass straight through without checks. Each save call validates every given item
 * first, logs them at debug level, and only then delegates, so one invalid item stops the whole
 * call before anything reaches the delegate. On a failure the validation messages are logged and
 * the same exception is rethrown to the caller.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.ItemInUseException;
import com.torrotro.deployit.repository.QueryTemplate;
import com.torrotro.deployit.repository.QueryTemplateFactory;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.service.validation.Validator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatingRepository implements RepositoryService {

    private static final Logger LOG = LoggerFactory.getLogger(ValidatingRepository.class);

    /**
     * The delegate that receives every call after any checks.
     */
    private final RepositoryService repository;

    private final Validator validator;

    public ValidatingRepository(RepositoryService repository, Validator validator) {
        this.repository = repository;
        this.validator = validator;
    }

    @Override
    public boolean exists(final String id) {
        return repository.exists(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id) {
        return repository.read(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, final int depth) {
        return repository.read(id, depth);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, WorkDir workDir) {
        return repository.read(id, workDir);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, final boolean useCache) {
        return repository.read(id, useCache);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, WorkDir workDir, final boolean useCache) {
        return repository.read(id, workDir, useCache);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, final int depth, WorkDir workDir, final boolean useCache) {
        return repository.read(id, depth, workDir, useCache);
    }

    @Override
    public List<ConfigurationItemData> list(final SearchParameters criteria) {
        return repository.list(criteria);
    }

    @Override
    public List<ConfigurationItemData> list(final QueryTemplate queryTemplate) {
        return repository.list(queryTemplate);
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
        return repository.listEntities(parameters);
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(QueryTemplate queryTemplate) {
        return repository.listEntities(queryTemplate);
    }

    /**
     * If validation throws, neither the debug logging nor the delegate's create runs.
     */
    @Override
    public <T extends ConfigurationItem> void create(final T... entity) {
        validate(entity);
        logSaveAction(entity);
        repository.create(entity);
    }

    @Override
    public <T extends ConfigurationItem> void update(final T... entity) {
        validate(entity);
        logSaveAction(entity);
        repository.update(entity);
    }

    @Override
    public <T extends ConfigurationItem> void createOrUpdate(final T... entity) {
        validate(entity);
        logSaveAction(entity);
        repository.createOrUpdate(entity);
    }

    @Override
    public <T extends ConfigurationItem> void move(String id, String newId) {
        repository.move(id, newId);
    }

    @Override
    public <T extends ConfigurationItem> void copy(String id, String newId) {
        repository.copy(id, newId);
    }

    @Override
    public void rename(String id, String newName) {
        repository.rename(id, newName);
    }

    @Override
    public void delete(final String... id) {
        repository.delete(id);
    }

    /**
     * Change sets reach the delegate without any validation.
     */
    @Override
    public void execute(final ChangeSet changeset) {
        repository.execute(changeset);
    }

    @Override
    public void checkReferentialIntegrity(ChangeSet changeset) throws ItemInUseException, ItemAlreadyExistsException {
        repository.checkReferentialIntegrity(changeset);
    }

    @Override
    public QueryTemplateFactory getQueryTemplateFactory() {
        return repository.getQueryTemplateFactory();
    }

    /**
     * Validates items in array order and stops at the first failure. An empty array validates
     * nothing, and the delegate is still called.
     */
    private <T extends ConfigurationItem> void validate(T[] entity) {
        for (T ci : entity) {
            try {
                validator.validateCi(ci);
            } catch (Validator.ValidationsFailedException vfe) {
                printErrors(vfe);
                throw vfe;
            }
        }
    }

    /**
     * Logs the validation messages stored on the failing entity. An entity that is not a
     * ConfigurationItem produces no log line.
     */
    private void printErrors(Validator.ValidationsFailedException vfe) {
        if (vfe.getEntity() instanceof ConfigurationItem) {
            ConfigurationItem entity = (ConfigurationItem) vfe.getEntity();
            LOG.error("Validation failed: {}", entity.get$validationMessages());
        }
    }

    /**
     * The isDebugEnabled guard skips the whole loop when debug logging is off.
     */
    private <T extends ConfigurationItem> void logSaveAction(T[] entity) {
        if (LOG.isDebugEnabled()) {
            for (T t : entity) {
                LOG.debug("Saving in repository: {}", t);
            }
        }
    }
}
