/*
 * Exposes the latest qualification outcome of a named test specification as a small string map for
 * the plugin API. It looks up the specification and asks TestSpecificationRepository for its
 * latest result. When there is no result, the returned map stays empty.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.torrotro.xlt.plugin.api.repository.QualificationsRepository;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.QualificationResult;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QualificationsRepositoryImpl implements QualificationsRepository {
    private final TestSpecificationRepository testSpecificationRepository;

    @Autowired
    public QualificationsRepositoryImpl(TestSpecificationRepository testSpecificationRepository) {
        this.testSpecificationRepository = testSpecificationRepository;
    }

    @Override
    public Map<String, String> getLatestQualificationResult(String testSpecificationName) {
        BaseTestSpecification baseTestSpecification = testSpecificationRepository.get(testSpecificationName);
        Optional<QualificationResult> optional = testSpecificationRepository.getLatestQualificationResult(baseTestSpecification);
        Map<String, String> result = new HashMap<>();
        if (optional.isPresent()) {
            QualificationResult qualificationResult = optional.get();
            // Only PASSED and FAILED set the result key, using the enum's string form. Any other
            // value leaves the key absent.
            switch (qualificationResult.getResult()) {
                case PASSED:
                    result.put("result", QualificationResult.Result.PASSED.toString());
                    break;
                case FAILED:
                    result.put("result", QualificationResult.Result.FAILED.toString());
                    break;
                default:
                    break;
            }
            // The failure reason is added under the message key whenever it is non-empty, whatever
            // the result value is.
            if(!Strings.isNullOrEmpty(qualificationResult.getLastFailureReason())){
                result.put("message", qualificationResult.getLastFailureReason());
            }
        }
        return result;
    }
}
