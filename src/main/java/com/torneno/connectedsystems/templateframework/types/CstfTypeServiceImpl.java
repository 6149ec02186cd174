/*
 * Answers type questions by consulting the TypeRegistry first and falling back to built-in rules
 * per SystemType. Display names take one of three routes. Talsatra-value descriptors use their
 * qualified type name. Local types and lists use resource bundle strings. System types map to a
 * core Talsatra type whose datatype gives the localized name. Diff configuration first checks for
 * a remote, import-customizable property. Then, like default expressions, a registered support
 * wins and a switch on the system type covers the rest.
 */
package com.torneno.connectedsystems.templateframework.types;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TalsatraValuePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.DODFrameworkConstants;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.DiffConfigurationMapperContext;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.ExpressionHandlerMapper;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.TypeSpecificDiffConfiguration;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.MessageFormatter;
import com.torneno.core.type.PortableDatatype;
import com.torneno.util.BundleUtils;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class CstfTypeServiceImpl implements CstfTypeService {
    private final TypeRegistry typeRegistry;
    /**
     * Picks the diff handler function id for EXPRESSION properties from the descriptor and the
     * context's expression handler.
     */
    private final ExpressionHandlerMapper expressionMapper;
    private final TypenameForDisplay typenameForDisplay;

    public CstfTypeServiceImpl(TypeRegistry typeRegistry) {
        this.typeRegistry = typeRegistry;
        this.expressionMapper = new ExpressionHandlerMapper();
        // Type::getType lets the display helper turn a type id back into a Type before naming it.
        this.typenameForDisplay = new TypenameForDisplay(Type::getType);
    }


    @Override
    public String getLocalizedTypeName(PropertyDescriptor propertyDescriptor, Locale locale){
        // Talsatra-value descriptors are named from their qualified type name and never reach the
        // type reference checks below.
        if (propertyDescriptor instanceof TalsatraValuePropertyDescriptor) {
            TalsatraValuePropertyDescriptor avp = (TalsatraValuePropertyDescriptor)propertyDescriptor;
            Type type = Type.getType(avp.getQualifiedTypeName());
            return typenameForDisplay.typeToString(type.getTypeId(), locale);
        }

        // Local is tested before list, and anything that is neither is treated as a system type.
        TypeReference typeReference = propertyDescriptor.getTypeRef();
        if (typeReference.isLocalType()) {
            return getLocalTypeDisplayName();
        } else if (typeReference.isListType()){
            return getLocalizedTypeNameForListType(typeReference, locale);
        }

        return getLocalizedTypeNameForSystemType(typeReference, locale);
    }

    private String getLocalizedTypeNameForListType(TypeReference typeReference, Locale locale) {
        // Only one level of list is handled: a non-local item type goes straight to the
        // system-type lookup. The bundle pattern is formatted with the item's display name as its
        // argument.
        final String listTypeName = BundleUtils.getBundle("talsatra.system.scripting-functions.resource_talsatra_internal").getString("sysrule.util_getTypeDisplayName.listOf");
        final TypeReference listItemType = typeReference.getListItemType();

        String localizedListItemType;
        if (listItemType.isLocalType()) {
            localizedListItemType = getLocalTypeDisplayName();
        } else {
            localizedListItemType = getLocalizedTypeNameForSystemType(listItemType, locale);
        }

        // Formatting uses the caller's locale, while the pattern itself comes from the default
        // bundle lookup.
        MessageFormatter messageFormatter = MessageFormatter.of(listTypeName, locale);
        return messageFormatter.format(localizedListItemType);
    }

    private String getLocalTypeDisplayName() {
        return BundleUtils.getBundle("text.java.com.torneno.core.designer.integration")
                .getString("connectedSystemTemplate.displayLocal.localType");
    }

    private String getLocalizedTypeNameForSystemType(TypeReference typeReference, Locale locale) {
        Optional<TypeSupport> typeSupport = typeRegistry.getTypeSupport(typeReference);
        // Without a registered support, the reference's toString must match a SystemType constant
        // name. Otherwise enum valueOf throws IllegalArgumentException.
        Type talsatraType = typeSupport.map(TypeSupport::getTalsatraType)
                .orElseGet(() -> {
                    String typeName = typeReference.toString();
                    SystemType systemType = SystemType.valueOf(typeName);
                    return Convert.CstfSystemTypes.getTalsatraType(systemType);
                });

        PortableDatatype datatype = talsatraType.getDatatype();
        return datatype.getLocalizedName(locale);
    }

    @Override
    public TypeSpecificDiffConfiguration getDiffConfiguration(SystemType systemType, PropertyDescriptor propertyDescriptor,
                                                              DiffConfigurationMapperContext diffConfigurationMapperContext){
        TypeSpecificDiffConfiguration.Builder builder = TypeSpecificDiffConfiguration.builder();

        // This check runs before any registry lookup, so even a type with a registered support
        // gets the text handler plus the remote import converter here.
        final boolean isRemoteComparison = diffConfigurationMapperContext.isRemoteComparison();
        if (isRemoteComparison && propertyDescriptor.isImportCustomizable()){
            builder.handlerFn( DODFrameworkConstants.DOD_TEXT_HANDLER );
            builder.valueConversionFn( DODFrameworkConstants.DOD_CONNECTEDSYSTEM_REMOTE_IMPORT_CUSTOMIZABLE_CONVERTER_FN );
            return builder.build();
        }

        // A registered support supplies the whole configuration; the builder started above is
        // discarded, and the switch is skipped.
        Optional<TypeSupport> optionalTypeSupport = typeRegistry.getTypeSupport(systemType);
        if(optionalTypeSupport.isPresent()){
            return optionalTypeSupport.get().getAdditionalDiffConfigurations(diffConfigurationMapperContext.isConnectedSystem());
        }

        switch (systemType) {
            case EXPRESSION:
                // The handler depends on both the descriptor and the context's expression handler,
                // not on the system type alone.
                Value<Id> handlerFunction = expressionMapper.map(propertyDescriptor, diffConfigurationMapperContext.getExpressionHandler());
                builder.handlerFn(handlerFunction);
                break;
            case BOOLEAN:
                builder.handlerFn(DODFrameworkConstants.DOD_SIMPLE_TEXT_HANDLER);
                break;
            case STRING:
                builder.handlerFn( DODFrameworkConstants.DOD_TEXT_HANDLER );
                // For STRING the descriptor must be a TextPropertyDescriptor, or this cast throws
                // ClassCastException.
                List<Choice> choicesList = ((TextPropertyDescriptor)propertyDescriptor).getChoices();
                // Null or empty choices leave only the text handler. With at least one choice, a
                // dropdown converter is added, the connected-system variant or the integration
                // variant depending on the context.
                if(choicesList!=null && choicesList.size()>0) {
                    builder.valueConversionFn(diffConfigurationMapperContext.isConnectedSystem()
                            ? DODFrameworkConstants.DOD_CS_DROPDOWN_CONVERSION_FN
                            : DODFrameworkConstants.DOD_INTEG_DROPDOWN_CONVERSION_FN);
                }
                break;
            // Any other unregistered type falls back to the text handler, the same default as
            // TypeSupport.getAdditionalDiffConfigurations.
            default:
                builder.handlerFn( DODFrameworkConstants.DOD_TEXT_HANDLER );
        }
        return builder.build();
    }

    @Override
    public String generateDefaultExpression(SystemType systemType){
        // A registered support's own default expression takes precedence over the switch.
        Optional<TypeSupport> optionalTypeSupport = typeRegistry.getTypeSupport(systemType);
        if(optionalTypeSupport.isPresent()){
            return optionalTypeSupport.get().getDefaultExpression();
        }

        // Results are expression source text: STRING yields a quoted literal so it reads as a
        // string, and any unlisted type yields an empty string.
        switch (systemType) {
            case BOOLEAN:
                return "true";
            case STRING:
                return "\"text\"";
            case INTEGER:
                return "100";
            case DOUBLE:
                return "3.14";
            default:
                return "";
        }
    }
}
