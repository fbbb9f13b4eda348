package javax.jmi.model;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jmi.reflect.RefEnum;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * The literal names and type names of the MOF Model enumerations must be the
 * ones the Model package resolves when it reads a metamodel: forName(type,
 * literal) of the package has to give back the very constant.
 */
class KindEnumLiteralTest {

    @Test
    void modelPackageResolvesEveryLiteralByItsTypeAndName() {
        List<RefEnum> literals = new ArrayList<>();
        literals.addAll(Arrays.asList(AggregationKindEnum.values()));
        literals.addAll(Arrays.asList(DirectionKindEnum.values()));
        literals.addAll(Arrays.asList(ScopeKindEnum.values()));
        literals.addAll(Arrays.asList(VisibilityKindEnum.values()));
        literals.addAll(Arrays.asList(AttributeKindEnum.VERSION_ATTRIBUTE, AttributeKindEnum.CONFIGURATION_ATTRIBUTE,
                AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE,
                AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, AttributeKindEnum.ELEMENT_ATTRIBUTE));

        MOFModelPackageImpl modelPackage = new MOFModelPackageImpl();
        for (RefEnum literal : literals) {
            String typeName = (String) literal.refTypeName().get(1);
            assertSame(literal, modelPackage.forName(typeName, literal.toString()), typeName + "." + literal);
        }
    }
}
